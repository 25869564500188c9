// Local stand-in for the app's Parse backend (parse-server on PostgreSQL, with the app's Cloud Code)
// and for the two Google web APIs the app calls over HTTP: Static Maps (a placeholder picture) and
// Geocoding (answered from the addresses this backend stores). Listens on 127.0.0.1:1337 only.
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no log files: the console output goes to setup.sh's log
const express = require('express');
const Parse = require('parse/node');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { solidPng } = require('./png');

process.chdir(__dirname); // the files adapter keeps uploads under ./files
const host = '127.0.0.1';
const port = 1337;
const serverURL = `http://${host}:${port}/parse`;
const M = { useMasterKey: true };

const parseServer = new ParseServer({
  appId: 'superpet-local',
  masterKey: 'superpet-master',
  databaseURI: process.env.DATABASE_URI || 'postgres://superpet:superpet@127.0.0.1:5432/superpet',
  cloud: path.join(__dirname, 'cloud/main.js'),
  serverURL,
  publicServerURL: serverURL,
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  // The app creates its own classes (Cart, Order, OrderItem, ...) on first save.
  allowClientClassCreation: true,
  // The seed keeps the OrderState objectIds that the app's code names.
  allowCustomObjectId: true,
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
});

// Lowercase letters and digits only: "Calle 63 #11-45" and "Calle+63+11-45" both give "calle631145".
const normalize = text => String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '')
  .toLowerCase().replace(/[^a-z0-9]/g, '');

// Google's Geocoding answer for a typed street (`address`) in a city (`components=...|locality:<city>`),
// from the stored ConsumerAddress and CustomerPointSale rows whose street (the text before the first
// comma) matches it.
async function geocode(address, components) {
  const street = normalize(address);
  const locality = /locality:([^|]*)/.exec(components || '');
  const city = normalize(locality && locality[1]);
  const rows = [];
  for (const className of ['CustomerPointSale', 'ConsumerAddress']) {
    rows.push(...await new Parse.Query(className).exists('address').exists('location').limit(1000).find(M));
  }
  const results = [];
  for (const row of rows) {
    const text = row.get('address');
    const sameCity = !city || normalize(row.get('city')) === city || normalize(text.split(',').slice(1).join()).includes(city);
    if (street && normalize(text.split(',')[0]) === street && sameCity &&
        !results.some(result => result.formatted_address === text)) {
      const { latitude, longitude } = row.get('location');
      results.push({ formatted_address: text, geometry: { location: { lat: latitude, lng: longitude } } });
    }
  }
  return { status: results.length ? 'OK' : 'ZERO_RESULTS', results };
}

async function main() {
  await parseServer.start();
  const app = express();
  app.use('/parse', parseServer.app);

  app.get('/maps/api/staticmap', (req, res) => {
    const [width, height] = String(req.query.size || '').split('x').map(Number);
    const fit = (value, fallback) => Math.min(Math.max(Math.round(value) || fallback, 1), 640);
    res.type('png').send(solidPng(fit(width, 300), fit(height, 200), [205, 225, 200]));
  });

  app.get('/maps/api/geocode/json', async (req, res) => {
    try {
      res.json(await geocode(req.query.address, req.query.components));
    } catch (error) {
      res.json({ status: 'UNKNOWN_ERROR', error_message: String(error.message || error), results: [] });
    }
  });

  app.listen(port, host, () => console.log(`backend stand-in on ${serverURL}`));
}

main().catch(error => {
  console.error(error);
  process.exit(1);
});
