// The screen store backend: parse-server on PostgreSQL, served on localhost.
// Settings come from the environment that start.sh sets.
const express = require('express');
const { ParseServer } = require('parse-server');

const port = process.env.STORE_PORT || 1337;
const server = new ParseServer({
  databaseURI: process.env.STORE_DATABASE_URI,
  appId: process.env.STORE_APP_ID,
  clientKey: process.env.STORE_CLIENT_KEY,
  masterKey: process.env.STORE_MASTER_KEY,
  serverURL: `http://localhost:${port}/parse`,
  allowClientClassCreation: true,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, 'localhost', () => console.log(`store server on http://localhost:${port}/parse`));
});
