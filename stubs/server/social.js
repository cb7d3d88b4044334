// Stand-in for the maker's Parse backend: Facebook Graph and Twitter routes answering from the users' stored authData.
const fs = require('fs');
const profiles = require('./profiles.json');
const sql = () => require('parse-server/lib/Config').get('YOUR_PARSE_APPLICATION_ID').database.adapter._client;
const find = (provider, key, value) => sql().oneOrNone(
  `SELECT username, email, "authData"->$1 AS auth FROM "_User" WHERE lower("authData"->$1->>$2) = lower($3) LIMIT 1`, [provider, key, String(value || '')]);
const fbError = res => res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
// Profile: profiles.json, then fields stored on the authData, then the account itself
const fbProfile = u => {
  const p = { ...profiles.facebook[u.auth.id], ...u.auth };
  const name = p.name || [p.first_name, p.last_name].filter(Boolean).join(' ') || u.username;
  return { id: u.auth.id, name, first_name: p.first_name || name.split(' ')[0], last_name: p.last_name || name.split(' ').slice(1).join(' '), email: p.email || u.email };
};
const png = fs.readFileSync(__dirname + '/avatar.png');
const avatar = (req, res) => res.type('png').send(png);

module.exports = (app, base) => {
  const fb = '/facebook/v2.12';
  app.get(fb + '/me/picture', async (req, res) => {
    const u = await find('facebook', 'access_token', req.query.access_token);
    if (!u) return fbError(res);
    const data = { url: `${base}/avatar/fb${u.auth.id}.png`, width: 64, height: 64, is_silhouette: false };
    res.json({ data }); // the app asks redirect=false
  });
  app.get(fb + '/me', async (req, res) => {
    const u = await find('facebook', 'access_token', req.query.access_token);
    u ? res.json({ name: fbProfile(u).name, id: u.auth.id }) : fbError(res);
  });
  app.get(fb + '/:id', async (req, res) => {
    const u = await find('facebook', 'access_token', req.query.access_token);
    if (!u) return fbError(res);
    if (u.auth.id !== req.params.id) return res.status(404).json({ error: { message: 'Unsupported get request.', type: 'GraphMethodException', code: 100 } });
    const p = fbProfile(u), fields = String(req.query.fields || 'name').split(',').concat('id');
    res.json(Object.fromEntries(fields.filter(f => p[f] != null).map(f => [f, p[f]])));
  });
  app.get('/twitter/1.1/users/show.json', async (req, res) => {
    const u = await find('twitter', 'screen_name', req.query.screen_name);
    if (!u) return res.status(404).json({ errors: [{ code: 50, message: 'User not found.' }] });
    const sn = u.auth.screen_name, name = (profiles.twitter[sn.toLowerCase()] || {}).name || u.auth.name || sn;
    res.json({ name, screen_name: sn });
  });
  app.get('/twitter/:screenName/profile_image', avatar);
  app.get('/avatar/:name', avatar);
};
