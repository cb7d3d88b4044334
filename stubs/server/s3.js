// Stand-in for S3 and its Cognito credentials, as the AWS Android SDK 2.13.7 of ContentUpdater calls them (endpoints at the root):
//   POST /  X-Amz-Target: AWSCognitoIdentityService.GetId | GetOpenIdToken                              (JSON 1.1)
//   POST /  Action=AssumeRoleWithWebIdentity                                                            (STS, form in, XML out)
//   GET  /<bucket>?list-type=2&prefix=…   ListObjectsV2 (path-style), one page
//   GET|HEAD /<bucket>/<key>              GetObject / HeadObject, ETag = MD5 of the content
// Objects are the files under ./content/<bucket>/<key>. Signatures and roles are not checked.
const fs = require('fs'), path = require('path'), crypto = require('crypto'), express = require('express');
const root = path.join(__dirname, 'content');

const rid = () => crypto.randomBytes(8).toString('hex').toUpperCase();
const esc = s => String(s).replace(/[<>&]/g, c => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;' })[c]);
const tag = (name, value) => value == null ? '' : `<${name}>${esc(value)}</${name}>`;
const xml = (res, status, body) => res.status(status).set('x-amz-request-id', rid()).type('application/xml')
  .send(`<?xml version="1.0" encoding="UTF-8"?>\n${body}`);
const s3Error = (res, status, code, message, extra = '') =>
  xml(res, status, `<Error><Code>${code}</Code><Message>${esc(message)}</Message>${extra}<RequestId>${rid()}</RequestId></Error>`);
const b64url = o => Buffer.from(JSON.stringify(o)).toString('base64url');
const session = seconds => ({ AccessKeyId: 'ASIA' + rid(), SecretKey: crypto.randomBytes(30).toString('base64'),
  SessionToken: crypto.randomBytes(60).toString('base64'), Expiration: new Date(Date.now() + seconds * 1000) });

// Every object of a bucket: [{ key, file, stat }], sorted by key as S3 lists them
const objects = bucket => {
  const out = [], walk = (dir, prefix) => fs.readdirSync(dir, { withFileTypes: true }).forEach(e => e.isDirectory()
    ? walk(path.join(dir, e.name), prefix + e.name + '/')
    : out.push({ key: prefix + e.name, file: path.join(dir, e.name), stat: fs.statSync(path.join(dir, e.name)) }));
  walk(path.join(root, bucket), '');
  return out.sort((a, b) => Buffer.compare(Buffer.from(a.key), Buffer.from(b.key)));
};
const md5 = file => crypto.createHash('md5').update(fs.readFileSync(file)).digest('hex');
const isBucket = bucket => /^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$/.test(bucket) && fs.existsSync(path.join(root, bucket));

const cognito = {
  GetId: b => ({ IdentityId: `${String(b.IdentityPoolId || 'us-east-1:').split(':')[0]}:${crypto.randomUUID()}` }),
  GetOpenIdToken: b => ({ IdentityId: b.IdentityId, Token: [b64url({ kid: 'stand-in', typ: 'JWS', alg: 'RS512' }),
    b64url({ sub: b.IdentityId, aud: 'stand-in', amr: ['unauthenticated'], iss: 'https://cognito-identity.amazonaws.com',
      exp: Math.floor(Date.now() / 1000) + 600, iat: Math.floor(Date.now() / 1000) }), crypto.randomBytes(32).toString('base64url')].join('.') }),
};

const assumeRoleWithWebIdentity = (res, p) => {
  let sub = 'stand-in';
  try { sub = JSON.parse(Buffer.from(String(p.get('WebIdentityToken')).split('.')[1], 'base64url')).sub || sub; } catch (e) { /* opaque token */ }
  const c = session(Number(p.get('DurationSeconds')) || 3600), role = p.get('RoleArn') || '', name = p.get('RoleSessionName') || 'session';
  xml(res, 200, `<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/"><AssumeRoleWithWebIdentityResult>` +
    tag('SubjectFromWebIdentityToken', sub) + tag('Audience', 'stand-in') +
    `<AssumedRoleUser>${tag('Arn', role.replace(':iam::', ':sts::').replace(':role/', ':assumed-role/') + '/' + name)}${tag('AssumedRoleId', 'AROA' + rid() + ':' + name)}</AssumedRoleUser>` +
    `<Credentials>${tag('SessionToken', c.SessionToken)}${tag('SecretAccessKey', c.SecretKey)}${tag('Expiration', c.Expiration.toISOString())}${tag('AccessKeyId', c.AccessKeyId)}</Credentials>` +
    `${tag('Provider', 'cognito-identity.amazonaws.com')}</AssumeRoleWithWebIdentityResult><ResponseMetadata>${tag('RequestId', crypto.randomUUID())}</ResponseMetadata></AssumeRoleWithWebIdentityResponse>`);
};

module.exports = app => {
  app.post('/', express.text({ type: () => true }), (req, res, next) => {
    const target = req.get('x-amz-target') || '';
    if (target.startsWith('AWSCognitoIdentityService.')) {
      const op = cognito[target.split('.')[1]];
      res.type('application/x-amz-json-1.1').set('x-amzn-RequestId', crypto.randomUUID());
      if (!op) return res.status(400).send(JSON.stringify({ __type: 'UnknownOperationException', message: target }));
      return res.send(JSON.stringify(op(JSON.parse(req.body || '{}'))));
    }
    const p = new URLSearchParams(req.body || '');
    if (p.get('Action') === 'AssumeRoleWithWebIdentity') return assumeRoleWithWebIdentity(res, p);
    next();
  });

  app.get('/:bucket', (req, res, next) => {
    const { bucket } = req.params, q = req.query;
    if (!isBucket(bucket)) return next();
    if (q['list-type'] !== '2') return s3Error(res, 501, 'NotImplemented', 'Only ListObjectsV2 (list-type=2) is served here');
    const prefix = q.prefix || '';
    const enc = q['encoding-type'] === 'url' ? k => encodeURIComponent(k).replace(/%2F/g, '/') : k => k;
    const contents = objects(bucket).filter(o => o.key.startsWith(prefix));
    xml(res, 200, `<ListBucketResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">${tag('Name', bucket)}${tag('Prefix', enc(prefix))}` +
      `${tag('KeyCount', contents.length)}${tag('MaxKeys', 1000)}${tag('EncodingType', q['encoding-type'])}${tag('IsTruncated', false)}` +
      contents.map(o => `<Contents>${tag('Key', enc(o.key))}${tag('LastModified', o.stat.mtime.toISOString())}${tag('ETag', `"${md5(o.file)}"`)}` +
        `${tag('Size', o.stat.size)}<StorageClass>STANDARD</StorageClass></Contents>`).join('') + `</ListBucketResult>`);
  });

  // GET, and HEAD (Express answers HEAD with the GET route, without the body)
  app.get('/:bucket/*key', (req, res, next) => {
    const { bucket } = req.params, key = req.params.key.join('/');
    if (!isBucket(bucket)) return next();
    const dir = path.join(root, bucket), file = path.resolve(dir, key);
    if (!file.startsWith(dir + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile())
      return s3Error(res, 404, 'NoSuchKey', 'The specified key does not exist.', tag('Key', key));
    const body = fs.readFileSync(file), stat = fs.statSync(file);
    res.set({ ETag: `"${crypto.createHash('md5').update(body).digest('hex')}"`, 'Last-Modified': stat.mtime.toUTCString(),
      'x-amz-request-id': rid() }).type(path.extname(file) || 'application/octet-stream').send(body);
  });
};
