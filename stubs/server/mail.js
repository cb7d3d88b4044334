// Stand-in for the maker's Parse backend: email adapter that sends nothing.
const ok = () => Promise.resolve();
module.exports = { sendMail: ok, sendPasswordResetEmail: ok };
