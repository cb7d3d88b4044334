// Stand-in for the maker's Parse backend: the app's cloud functions, computed from stored data and the call's input.
const fs = require('fs'), crypto = require('crypto');
// The question bank of each content version: the remote exports (content/, encrypted as ExportDecryptor reads them),
// else the bank the app ships. The questions of the day are its one-answer questions (the app's cloud question holds one).
const exportXml = fs.readFileSync(__dirname + '/../../src/main/res/values/export.xml', 'utf8');
const exportRes = name => Buffer.from(new RegExp(`name="export_${name}"[^>]*>([^<]*)<`).exec(exportXml)[1], 'ascii');
const decrypt = text => { const d = crypto.createDecipheriv('aes-128-cbc', exportRes('key'), exportRes('iv')); return Buffer.concat([d.update(text.trim(), 'base64'), d.final()]).toString('utf8'); };
const banks = {};
const oneAnswerOf = version => banks[version] ??= (() => {
  const file = `${__dirname}/content/ceh-content/CEH/${version}/export.json`;
  const json = fs.existsSync(file) ? decrypt(fs.readFileSync(file, 'utf8')) : fs.readFileSync(__dirname + '/../../src/main/res/raw/export', 'utf8');
  return JSON.parse(json).items.filter(i => i.Archived !== 1 && !i['Answer 2']);
})();
const sql = () => require('parse-server/lib/Config').get(Parse.applicationId).database.adapter._client;
const MASTER = { useMasterKey: true };
const DAY = 86400000;
const fail = (code, msg) => { throw new Parse.Error(Parse.Error[code], msg); };
// Parse-encoded object as the app's ParseObject.fromJSON reads it
// (user as a pointer, so the app never merges a bare copy into its current user; exam embedded in full)
const enc = o => {
  const j = { ...o.toJSON(), className: o.className, __type: 'Object' };
  if (o.get('user')) j.user = o.get('user').toPointer();
  if (o.get('exam')) j.exam = enc(o.get('exam'));
  return j;
};
const me = req => req.user || fail('INVALID_SESSION_TOKEN', 'A signed-in user is required');
const own = (cls, user, fields) => { const o = new Parse.Object(cls, { user, ...fields }); o.setACL(new Parse.ACL(user)); return o; };
const userByEmail = email => sql().oneOrNone('SELECT username, "authData", _hashed_password IS NOT NULL AS pw FROM "_User" WHERE lower(email) = lower($1) LIMIT 1', [String(email || '')]);

Parse.Cloud.define('userType', async ({ params }) => {
  const u = await userByEmail(params.email) || fail('EMAIL_NOT_FOUND', 'No account for ' + params.email);
  return u.pw ? 'email' : Object.keys(u.authData || {}).find(k => u.authData[k]) || 'email';
});

Parse.Cloud.define('hasAccountForEmail', async ({ params }) => (await userByEmail(params.email))?.username ?? null);

Parse.Cloud.define('serverTime', async () => new Date());

Parse.Cloud.define('fetchQotD', async req => {
  const oneAnswer = oneAnswerOf(String(req.params.compositeKey || '').split('/')[1] || '1.0.0'); // "<cloudFolder>/<version>"
  const q = oneAnswer[Math.floor(Date.now() / DAY) % oneAnswer.length];
  const question = { serial: q.Serial, type: q.Type, answer: q.Answer, question: q.Question, knowledgeArea: q['Knowledge Area'],
    subCategory: q['Sub Category'] || '', explanation: q.Explanation || '', passage: q.Passage || '', reference: q.Reference || '',
    classic: q.Classic ? 1 : 0, isSpecial: q['Is Special'] ? 1 : 0 };
  for (let i = 1; i <= 6; i++) question['distractor' + i] = q['Distractor ' + i] ?? null;
  const result = { question };
  if (req.user) {
    const answer = await new Parse.Query('TEPAnswerRecord').equalTo('user', req.user).equalTo('isQotDAnswer', true)
      .equalTo('questionSerial', q.Serial).greaterThanOrEqualTo('createdAt', new Date(Math.floor(Date.now() / DAY) * DAY))
      .include('exam').descending('createdAt').first(MASTER);
    if (answer) result.answer = enc(answer);
  }
  return result;
});

// Stores one exam with its answers, history and the user's question metrics.
async function record(user, input, answers, qotd) {
  const appId = input.examType, correct = answers.filter(a => a.isCorrectAnswer).length;
  const exam = own('TEPExam', user, { examDate: new Date(input.examDate), examPeriodSecs: Number(input.examPeriodSecs) || 0, examMode: Number(input.examMode) || 0,
    examQuestionsCorrect: correct, examQuestionsWrong: answers.length - correct, examType: appId, isRetake: !!input.isRetake, isQotD: qotd });
  await exam.save(null, MASTER);
  const records = answers.map(a => {
    let selected; try { selected = JSON.parse(a.selectedAnswerText); } catch { selected = a.selectedAnswerText; }
    return own('TEPAnswerRecord', user, { exam, examType: appId, questionSerial: a.question.questionSerial, isCorrectAnswer: !!a.isCorrectAnswer,
      isQotDAnswer: qotd, selectedAnswerText: a.selectedAnswerText, selectedAnswers: [].concat(selected).map(String), answeredAt: new Date(a.answeredAt) });
  });
  const history = own('TEPExamHistory', user, { appId, exam, examDate: exam.get('examDate'), examMode: exam.get('examMode'),
    questionsCorrect: correct, questionsWrong: answers.length - correct, questionCount: answers.length });
  const serials = answers.map(a => a.question.questionSerial);
  const found = await new Parse.Query('TEPQuestionMetrics').equalTo('user', user).equalTo('examType', appId).containedIn('questionSerial', serials).limit(1000).find(MASTER);
  const metrics = new Map(found.map(m => [m.get('questionSerial'), m]));
  for (const a of answers) {
    const s = a.question.questionSerial;
    const m = metrics.get(s) || own('TEPQuestionMetrics', user, { examType: appId, questionSerial: s, experienceCount: 0, isQotdAttempted: false });
    m.set({ knowledgeArea: a.question.knowledgeArea, isClassic: !!a.question.isClassic, isSpecial: !!a.question.isSpecial, isFree: !!a.question.isSpecial,
      isFlagged: !!a.question.isFlagged, lastSeen: new Date(a.answeredAt), hasViewed: true });
    m.increment('experienceCount');
    if (qotd) m.set({ qotdDate: exam.get('examDate'), isQotdAttempted: true });
    metrics.set(s, m);
  }
  const list = [...new Set(serials)].map(s => metrics.get(s));
  await Parse.Object.saveAll([...records, history, ...list], MASTER);
  return { answers: records.map(enc), exam: enc(exam), examHistory: enc(history), questionMetrics: list.map(enc) };
}

Parse.Cloud.define('recordQotDAnswer', async req => {
  const { exam, answer } = req.params;
  if (!exam || !answer?.question) fail('INVALID_JSON', 'exam and answer are required');
  const r = await record(me(req), exam, [answer], true);
  return { answer: r.answers[0], questionMetric: r.questionMetrics[0], exam: r.exam };
});

Parse.Cloud.define('recordQuizAnswers', async req => {
  const { exam, answers } = req.params;
  if (!exam || !Array.isArray(answers)) fail('INVALID_JSON', 'exam and answers are required');
  return record(me(req), exam, answers, false);
});

let seeding;
const tutors = async () => {
  seeding ||= (async () => {
    if (await new Parse.Query('WyzantTutor').first(MASTER)) return;
    const base = Parse.serverURL.replace(/\/parse$/, '');
    await Parse.Object.saveAll(require('./tutors.json').map(({ id, ...t }) => new Parse.Object('WyzantTutor',
      { tutorId: id, imageUrl: `${base}/avatar/tutor${id}.png`, profileUrl: `https://www.wyzant.com/tutors/${id}`, ...t })), MASTER);
  })();
  await seeding;
  return new Parse.Query('WyzantTutor').ascending('tutorId').limit(1000).find(MASTER);
};

Parse.Cloud.define('wyzantTutors', async () => (await tutors()).map(t => ({ id: t.get('tutorId'),
  ...Object.fromEntries(['name', 'title', 'city', 'state', 'rating', 'feePerHour', 'imageUrl', 'profileUrl', 'subjects'].map(k => [k, t.get(k)])) })));

Parse.Cloud.define('wyzantStatus', async () => ({ available: (await tutors()).length > 0 }));

Parse.Cloud.define('contactTutor', async req => {
  const p = req.params, keys = ['tutorId', 'firstName', 'lastName', 'email', 'phone', 'zip'];
  for (const k of keys) if (!String(p[k] ?? '').trim()) fail('VALIDATION_ERROR', k + ' is required');
  const tutor = (await tutors()).find(t => t.get('tutorId') === Number(p.tutorId)) || fail('OBJECT_NOT_FOUND', 'Unknown tutor ' + p.tutorId);
  const c = new Parse.Object('WyzantContact', { tutor, ...Object.fromEntries(keys.slice(1).map(k => [k, String(p[k]).trim()])) });
  if (req.user) c.set('user', req.user);
  return (await c.save(null, MASTER)).id;
});

// The maker's catalog of exams: the app reads its ExamMetadata (nativeAppName, examGuid) by its app id.
const catalog = [{ appId: 'com.cyriro.ceh', nativeAppName: 'CEH Prep', examGuid: 'ceh-v10' }];
let catalogSaved = null, savingCatalog = false; // the seeding's own query runs this trigger too
Parse.Cloud.beforeFind('ExamMetadata', async () => {
  if (savingCatalog) return;
  catalogSaved = catalogSaved || (async () => {
    savingCatalog = true;
    try {
      if (!await new Parse.Query('ExamMetadata').first(MASTER)) await Parse.Object.saveAll(catalog.map(c => new Parse.Object('ExamMetadata', c)), MASTER);
    } finally { savingCatalog = false; }
  })();
  await catalogSaved;
});
