// Builds the remote content the stand-in S3 serves (s3.js) from the app's shipped question bank (src/main/res/raw/export):
//   ceh-content/CEH/manifest.json                        plain VersionManifest {"versions":[{name, version, message, description}]}
//   ceh-content/CEH/<version>/export.json                the export format, AES-128-CBC/PKCS#7 with the app's key and IV
//                                                        (res/values/export.xml, see ExportDecryptor), standard Base64
//   ceh-content/CEH/<version>/images/<folder>/<file>     a tiny PNG for every image name the export references
// Deterministic: running it again writes the same bytes.   node stubs/server/content/build.js
const fs = require('fs'), path = require('path'), crypto = require('crypto'), zlib = require('zlib');
const app = path.join(__dirname, '../../../src/main/res');
const out = path.join(__dirname, 'ceh-content', 'CEH'); // R.string.content_bucket / BrandConfig.cloudFolder
const exportXml = fs.readFileSync(path.join(app, 'values/export.xml'), 'utf8');
const res = name => new RegExp(`name="export_${name}"[^>]*>([^<]*)<`).exec(exportXml)[1];
const key = Buffer.from(res('key'), 'ascii'), iv = Buffer.from(res('iv'), 'ascii');
const encrypt = text => { const c = crypto.createCipheriv('aes-128-cbc', key, iv); return Buffer.concat([c.update(text, 'utf8'), c.final()]).toString('base64'); };
const decrypt = text => { const d = crypto.createDecipheriv('aes-128-cbc', key, iv); return Buffer.concat([d.update(text.trim(), 'base64'), d.final()]).toString('utf8'); };

const shippedText = fs.readFileSync(path.join(app, 'raw/export'), 'utf8');
const shipped = JSON.parse(shippedText.trim().startsWith('{') ? shippedText : decrypt(shippedText)); // R.bool.decrypt_export either way
const base = { 'Type': 'Multiple Choice', 'Status': 'Published', 'Is Special': 0, 'Classic': 0, 'App Name': 'CEH Exam Prep', 'Archived': 0 };
const edit = (items, serial, fields) => items.map(i => i.Serial === serial ? { ...i, ...fields } : i);

// Each version starts from the one before it. images: a "revision" per image name changes its bytes from that version on.
const versions = [
  { version: '1.0.0', name: 'CEH v12 question bank', message: 'The question bank shipped with the app',
    description: 'The original 24 questions in four knowledge areas.', majorUpdate: 0, updateMessage: 'Initial CEH question bank', items: i => i },
  { version: '1.0.1', name: 'CEH v12 question bank', message: 'Corrections to three questions',
    description: 'Fixes the wording of the SNMP, Trojan and SHA-1 questions.', majorUpdate: 0, updateMessage: 'Corrections to three questions',
    items: i => edit(edit(edit(i, 'CEH-004', { 'Question': 'Which port does an SNMP agent listen on for queries by default?' }),
      'CEH-010', { 'Question': 'Which type of malware disguises itself as a legitimate program?', 'Reference': 'EC-Council CEH v12, Module 7' }),
      'CEH-022', { 'Explanation': 'SHA-1 produces a 160-bit digest; MD5 produces 128 bits and SHA-256 256 bits.' }) },
  { version: '1.1.0', name: 'CEH v12 question bank', message: 'Two new web application questions',
    description: 'Adds questions on CSRF and on a SQL injection login form (with a diagram).', majorUpdate: 0, updateMessage: 'Two new questions',
    items: i => i.concat([
      { ...base, 'Serial': 'CEH-025', 'Knowledge Area': 'Web Applications & Cryptography', 'Sub Category': 'Session Attacks',
        'Question': 'Which token defends a form against cross-site request forgery?', 'Answer': 'A per-session anti-CSRF token',
        'Explanation': 'The forged request cannot know the secret token the form carries.', 'Reference': 'OWASP CSRF Prevention Cheat Sheet',
        'Distractor 1': 'A longer session cookie', 'Distractor 2': 'HTTP Basic authentication', 'Distractor 3': 'A CAPTCHA on the login page' },
      { ...base, 'Serial': 'CEH-026', 'Knowledge Area': 'Web Applications & Cryptography', 'Sub Category': 'Injection',
        'Question': 'The login form shown builds its SQL by string concatenation. What fixes it?', 'Answer': 'Parameterized queries',
        'Explanation': 'Bound parameters keep user input out of the SQL grammar.', 'Reference': 'OWASP SQL Injection Prevention Cheat Sheet',
        'Distractor 1': 'Hashing the password field', 'Distractor 2': 'Client-side input validation', 'Distractor 3': 'Renaming the users table',
        'images': { 'Question': 'web/login-form.png' } }]) },
  { version: '2.0.0', name: 'CEH v13 question bank', message: 'New exam blueprint: Cloud & IoT',
    description: 'Follows the CEH v13 blueprint: a new Cloud & IoT knowledge area, the event-log question retired and a redrawn topology diagram.',
    majorUpdate: 1, updateMessage: 'CEH v13: new Cloud & IoT knowledge area', images: { 'network/topology.png': 2 },
    items: i => edit(i, 'CEH-011', { 'Archived': 1 }).concat([
      { ...base, 'Serial': 'CEH-027', 'Is Special': 1, 'Knowledge Area': 'Cloud & IoT', 'Sub Category': 'Cloud Computing',
        'Question': 'In IaaS, who is responsible for patching the guest operating system?', 'Answer': 'The cloud customer',
        'Explanation': 'Under the shared responsibility model the provider secures the hypervisor; the customer patches the guest OS.',
        'Reference': 'EC-Council CEH v13, Module 19', 'Distractor 1': 'The cloud provider', 'Distractor 2': 'The hypervisor vendor',
        'Distractor 3': 'Nobody; it is automatic', 'images': { 'Explanation': 'cloud/shared-responsibility.png' } },
      { ...base, 'Serial': 'CEH-028', 'Knowledge Area': 'Cloud & IoT', 'Sub Category': 'IoT', 'Type': 'Multiple Answer',
        'Question': 'Which protocols are common in IoT devices? (Choose two.)', 'Answer': 'MQTT', 'Answer 2': 'Zigbee',
        'Explanation': 'MQTT is a lightweight publish/subscribe protocol; Zigbee a low-power mesh radio.', 'Reference': 'EC-Council CEH v13, Module 18',
        'Distractor 1': 'SMB', 'Distractor 2': 'Kerberos', 'Distractor 3': 'LDAP' },
      { ...base, 'Serial': 'CEH-029', 'Knowledge Area': 'Cloud & IoT', 'Sub Category': 'Containers',
        'Question': 'Which finding lets a container escape to its host most directly?', 'Answer': 'The container runs with --privileged',
        'Explanation': 'A privileged container has the host devices and capabilities it needs to break out.', 'Reference': 'EC-Council CEH v13, Module 19',
        'Distractor 1': 'The image uses Alpine Linux', 'Distractor 2': 'The container exposes port 443', 'Distractor 3': 'The container has a health check' }]) },
];

// A 16x16 PNG of one colour (from the image name and its revision)
const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc = buf => { let c = 0xffffffff; for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
const chunk = (type, data) => { const len = Buffer.alloc(4), sum = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length); sum.writeUInt32BE(crc(td)); return Buffer.concat([len, td, sum]); };
const png = seed => {
  const [r, g, b] = crypto.createHash('md5').update(seed).digest(), size = 16, ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)), { level: 9 })), chunk('IEND', Buffer.alloc(0))]);
};

fs.rmSync(out, { recursive: true, force: true });
let items = shipped.items, revisions = {};
for (const v of versions) {
  items = v.items(items);
  revisions = { ...revisions, ...v.images };
  const dir = path.join(out, v.version);
  const exp = { ...shipped, itemCount: items.length, version: v.version, majorUpdate: v.majorUpdate, updateMessage: v.updateMessage, items };
  fs.mkdirSync(dir, { recursive: true });
  const plain = JSON.stringify(exp), encrypted = encrypt(plain);
  if (decrypt(encrypted) !== plain) throw new Error('round trip failed');
  fs.writeFileSync(path.join(dir, 'export.json'), encrypted);
  const images = [...new Set(items.flatMap(i => Object.values(i.images || {})))].sort();
  for (const name of images) {
    fs.mkdirSync(path.dirname(path.join(dir, 'images', name)), { recursive: true });
    fs.writeFileSync(path.join(dir, 'images', name), png(`${name}#${revisions[name] || 1}`));
  }
  console.log(`${v.version}: ${items.length} questions (${items.filter(i => i.Archived === 1).length} archived), images ${images.join(', ')}`);
}
const manifest = { versions: versions.map(({ name, version, message, description }) => ({ name, version, message, description })) };
fs.writeFileSync(path.join(out, 'manifest.json'), JSON.stringify(manifest, null, 2) + '\n');
console.log(`manifest: ${manifest.versions.map(v => v.version).join(', ')} -> ${path.relative(process.cwd(), out)}`);
