// Stand-in for the maker's Parse backend: parse-server on PostgreSQL plus the outside APIs the app calls (social.js, s3.js).
process.chdir(__dirname); // FileSystemAdapter stores under ./files
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const social = require('./social');
const s3 = require('./s3');

const port = 1337, base = `http://127.0.0.1:${port}`;
const auth = { module: require('./auth'), oauth2: true };
const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  appId: 'YOUR_PARSE_APPLICATION_ID',
  restAPIKey: 'YOUR_PARSE_REST_API_KEY',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'ceh-master-key',
  serverURL: `${base}/parse`,
  publicServerURL: `${base}/parse`,
  appName: 'CEH Exam Prep',
  cloud: __dirname + '/cloud.js',
  filesAdapter: new FileSystemAdapter(),
  emailAdapter: require('./mail'),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  auth: { facebook: auth, twitter: auth },
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  social(app, base);
  s3(app); // S3 + Cognito Identity + STS for ContentUpdater, from ./content
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on ${base}/parse`));
});
