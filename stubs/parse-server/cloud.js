// Stand-in for the mail host: Cloud Code "sendMail" (params to, title, body) sends nothing;
// it records each mail as a row of class Mail (fields to, title, body) with the master key.
Parse.Cloud.define('sendMail', async (request) => {
  const { to, title, body } = request.params;
  if (!to) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'sendMail: "to" is required');
  const mail = new Parse.Object('Mail');
  mail.set({ to: String(to), title: String(title ?? ''), body: String(body ?? '') });
  await mail.save(null, { useMasterKey: true });
  return `mail sent to ${to}`;
});
