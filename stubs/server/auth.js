// Stand-in for the maker's Parse backend: facebook/twitter auth that only checks authData.id is present.
const Parse = require('parse/node');
module.exports = {
  validateOptions() {},
  validateAppId: () => Promise.resolve(),
  validateAuthData: a => a && a.id ? Promise.resolve() : Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'authData.id missing')),
};
