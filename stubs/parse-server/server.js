// Stand-in for the livingd app's Parse backend, run locally: Parse Server 7 on PostgreSQL,
// files kept on disk by @parse/fs-files-adapter (under ./files).
// http://127.0.0.1:1337/parse, appId "livingd", no client key, master key below.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

// The Postgres adapter answers an unconstrained count (e.g. with the master key) from the planner
// estimate (pg_class.reltuples, 0 before ANALYZE); always count exactly instead.
const pgCount = PostgresStorageAdapter.prototype.count;
PostgresStorageAdapter.prototype.count = function (className, schema, query, readPreference) {
  return pgCount.call(this, className, schema, query, readPreference, false);
};

process.chdir(__dirname); // the files adapter writes relative to the cwd: ./files/livingd

const PORT = 1337;
const HOST = '127.0.0.1';
const serverURL = `http://${HOST}:${PORT}/parse`;

const server = new ParseServer({
  appId: 'livingd',
  masterKey: process.env.LIVINGD_MASTER_KEY || 'livingd-master',
  // masterKeyIps default only allows loopback; the stub listens on 127.0.0.1 anyway.
  databaseURI: process.env.LIVINGD_DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/livingd',
  serverURL,
  // URL put into ParseFile urls; set e.g. http://10.0.2.2:1337/parse for an emulator.
  publicServerURL: process.env.LIVINGD_PUBLIC_SERVER_URL || serverURL,
  cloud: path.join(__dirname, 'cloud.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'livingd' }),
  preserveFileName: true, // Picture.name is the client-side file name; keep it on the server
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowCustomObjectId: true,
  allowClientClassCreation: true,
  enableAnonymousUsers: true,
  // Users as the app expects them: readable by everyone and, for any signed-in (also anonymous) user, queryable
  // by email (SignUpFromAnonymousActivity looks a mail address up before signing up). Parse Server 7 makes new
  // users private and hides email; its default '*': ['email'] is always merged in, so the 'authenticated' tier,
  // which is intersected with it, is the one that lifts it.
  enforcePrivateUsers: false,
  protectedFields: { _User: { authenticated: [] } },
  enableInsecureAuthAdapters: false,
  directAccess: true,
  encodeParseObjectInCloudFunction: true,
  logsFolder: process.env.LIVINGD_LOGS_DIR || '/tmp/livingd-parse-logs',
  logLevel: process.env.LIVINGD_LOG_LEVEL || 'info',
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, HOST, () => console.log(`livingd parse-server running on ${serverURL}`));
}).catch((e) => { console.error('parse-server failed to start:', e); process.exit(1); });
