// Seed data of the local backend stand-in: a marketplace with three pet stores in Bogotá, their
// points of sale, catalogue, payment methods, order states, coupons and a demo user. Loaded through
// the Parse JS SDK with the master key by setup.sh; does nothing when the data and its pictures are already there.
const Parse = require('parse/node');
const { solidPng } = require('./png');

Parse.initialize('superpet-local', undefined, 'superpet-master');
Parse.serverURL = 'http://127.0.0.1:1337/parse';
Parse.allowCustomObjectId = true;
const M = { useMasterKey: true };
const BUSINESS_ID = 'com.inoutdelivery.superpet'; // the app's package name
const CATALOGUE = ['Customer', 'CustomerType', 'CustomerPointSale', 'CustomerPointSaleSchedule', 'Category',
  'Product', 'ProductPointSale', 'Modifier', 'ModifierItem', 'ModifierGroup', 'PaymentMethod',
  'PaymentMethodLanguage', 'OrderState', 'Coupon'];

const COLOURS = [[230, 126, 34], [41, 128, 185], [39, 174, 96], [142, 68, 173], [192, 57, 43],
  [22, 160, 133], [243, 156, 18], [44, 62, 80], [211, 84, 0], [127, 140, 141]];
let pictures = 0;

async function save(className, fields, id) {
  const object = new Parse.Object(className, fields);
  if (id) object.id = id;
  return object.save(null, M);
}

async function picture(name) {
  const png = solidPng(64, 64, COLOURS[pictures++ % COLOURS.length]);
  return new Parse.File(`${name.replace(/[^A-Za-z0-9]/g, '')}.png`, { base64: png.toString('base64') }, 'image/png').save(M);
}

// Google's encoded polyline of a closed rectangle, as the app's static maps draw coverageEncode.
function encodeRectangle([south, north], [west, east]) {
  const encode = value => {
    let v = value < 0 ? ~(value << 1) : value << 1, text = '';
    while (v >= 0x20) { text += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>= 5; }
    return text + String.fromCharCode(v + 63);
  };
  let lat = 0, lng = 0, text = '';
  for (const [pLat, pLng] of [[south, west], [south, east], [north, east], [north, west], [south, west]]) {
    const eLat = Math.round(pLat * 1e5), eLng = Math.round(pLng * 1e5);
    text += encode(eLat - lat) + encode(eLng - lng);
    lat = eLat;
    lng = eLng;
  }
  return text;
}

// Items get the ids <id>1, <id>2, ...
async function modifier(id, name, required, selectUnique, items, maxSelect) {
  const saved = [];
  for (const [itemName, price, selectedByDefault] of items) {
    saved.push(await save('ModifierItem', { name: itemName, price, selectedByDefault: !!selectedByDefault }, id + (saved.length + 1)));
  }
  return save('Modifier', { name, required, selectUnique, items: saved, ...(maxSelect ? { maxSelect } : {}) }, id);
}

async function seedCatalogue() {
  const marketPlace = await save('Customer', {
    name: 'Superpet', businessId: BUSINESS_ID, image: await picture('superpet'), phone: '6015550100',
    email: 'ayuda@superpet.local', payOnLine: true, serviceCost: 4000, blockCustomersDeliveryPrice: false,
    terms: '<p>Términos y condiciones de Superpet.</p>',
  }, 'superpet');
  const types = {};
  for (const name of ['Accesorios', 'Alimento', 'Peces', 'Veterinaria']) {
    types[name] = await save('CustomerType', { name, image: await picture(name), customer: marketPlace }, `type${name}`);
  }
  const store = async (id, name, slug, typeNames) => save('Customer', {
    name, businessId: `${BUSINESS_ID}.${slug}`, image: await picture(name), types: typeNames.map(t => types[t]),
    phone: '6015550200', email: `${slug}@superpet.local`, payOnLine: true, serviceCost: 4000,
    blockCustomersDeliveryPrice: false, terms: `<p>Términos y condiciones de ${name}.</p>`, marketPlace,
  }, id);
  const mundo = await store('mundoMascota', 'Mundo Mascota', 'mundomascota', ['Alimento', 'Accesorios']);
  const patitas = await store('patitas', 'Patitas Veterinaria', 'patitas', ['Veterinaria', 'Alimento']);
  const acuario = await store('acuarioAzul', 'Acuario Azul', 'acuarioazul', ['Peces', 'Accesorios']);

  const pointSale = async (id, customer, name, address, [lat, lng], lats, lngs, costs, pickup, hours) => {
    const [deliveryCost, deliveryCostPickup, deliveryTime, deliveryExtraTime, minOrderPrice] = costs;
    const saved = await save('CustomerPointSale', {
      customer, name, address, location: new Parse.GeoPoint(lat, lng), coverageEncode: encodeRectangle(lats, lngs),
      deliveryCost, deliveryCostPickup, deliveryTime, deliveryExtraTime, minOrderPrice, pickup, delivery: true,
      email: `${id.toLowerCase()}@superpet.local`, phone: '6015550300',
    }, id);
    for (const [daysActive, hourStart, hourEnd] of hours) {
      await save('CustomerPointSaleSchedule', { customerPointSale: saved, daysActive, hourStart, hourEnd });
    }
    return saved;
  };
  const everyDay = [1, 2, 3, 4, 5, 6, 7];
  const chapinero = await pointSale('psChapinero', mundo, 'Mundo Mascota Chapinero', 'Carrera 13 #59-20, Bogotá', [4.6486, -74.0628],
    [4.620, 4.680], [-74.090, -74.040], [3500, 0, 45, 15, 20000], true, [[everyDay, '00:00', '23:59']]);
  const usaquen = await pointSale('psUsaquen', mundo, 'Mundo Mascota Usaquén', 'Calle 119 #6-24, Bogotá', [4.6951, -74.0305],
    [4.680, 4.730], [-74.060, -74.010], [4500, 0, 50, 10, 25000], true,
    [[[1, 2, 3, 4, 5], '08:00', '20:00'], [[6], '09:00', '14:00']]);
  const teusaquillo = await pointSale('psTeusaquillo', patitas, 'Patitas Teusaquillo', 'Calle 39 #19-50, Bogotá', [4.6374, -74.0776],
    [4.610, 4.665], [-74.105, -74.055], [5000, 0, 60, 20, 30000], false,
    [[[1, 2, 3, 4, 5, 6], '07:00', '19:00'], [[7], '08:00', '12:00']]);
  const centro = await pointSale('psCentro', acuario, 'Acuario Azul Centro', 'Carrera 7 #22-10, Bogotá', [4.6010, -74.0700],
    [4.580, 4.640], [-74.095, -74.050], [3000, 1000, 40, 15, 15000], true, [[[1, 2, 3, 4, 5, 6], '10:00', '18:00']]);

  const category = async (id, customer, name, parent) => save('Category',
    { customer, name, image: await picture(name), imageWidth: 64, imageHeight: 64, ...(parent ? { parent } : {}) }, id);
  // prices: [[pointSale, price], ...]
  const product = async (id, name, categoryRow, priceDefault, description, prices, modifiers = [], modifiersGroups = []) => {
    const saved = await save('Product', {
      name, category: categoryRow, priceDefault, description, image: await picture(name), imageWidth: 64,
      imageHeight: 64, modifiers, modifiersGroups,
    }, id);
    for (const [pointSaleRow, price] of prices) {
      await save('ProductPointSale', { product: saved, pointSale: pointSaleRow, price });
    }
    return saved;
  };

  const perros = await category('catPerros', mundo, 'Perros');
  const gatos = await category('catGatos', mundo, 'Gatos');
  const ofertas = await category('catOfertas', mundo, 'Ofertas');
  const alimentoPerros = await category('catAlimentoPerros', mundo, 'Alimento para perros', perros);
  const juguetes = await category('catJuguetes', mundo, 'Juguetes', perros);
  const alimentoGatos = await category('catAlimentoGatos', mundo, 'Alimento para gatos', gatos);
  const arena = await category('catArena', mundo, 'Arena y aseo', gatos);
  const sabor = await modifier('modSabor', 'Sabor', true, true, [['Pollo', 0, true], ['Carne', 0], ['Cordero', 3000]]);
  const extras = await modifier('modExtras', 'Extras', false, false, [['Snack dental', 5000], ['Galletas', 4000], ['Vitaminas', 8000]], 2);
  const comboToy = await modifier('modJugueteCombo', 'Juguete del combo', true, true, [['Pelota', 0, true], ['Cuerda', 0]]);
  const combo = await save('ModifierGroup', { name: 'Combo bienestar', price: 10000, modifiers: [comboToy] }, 'groupCombo');
  const size = await modifier('modTamano', 'Tamaño', true, true, [['Pequeño', 0, true], ['Grande', 5000]]);
  await product('prodPremiumAdulto', 'Concentrado Premium Adulto 2 kg', alimentoPerros, 45000, 'Croquetas para perro adulto de raza mediana',
    [[chapinero, 45000], [usaquen, 47000]], [sabor, extras], [combo]);
  await product('prodCachorro', 'Concentrado Cachorro 1 kg', alimentoPerros, 28000, 'Croquetas para cachorro',
    [[chapinero, 28000], [usaquen, 30000]], [sabor]);
  await product('prodPelota', 'Pelota de caucho', juguetes, 12000, 'Pelota resistente', [[chapinero, 12000], [usaquen, 12000]]);
  await product('prodHueso', 'Hueso de nylon', juguetes, 15000, 'Hueso para morder', [[chapinero, 15000], [usaquen, 16000]], [size]);
  await product('prodCroquetasGato', 'Croquetas Gato Adulto 1.5 kg', alimentoGatos, 38000, 'Croquetas para gato adulto',
    [[chapinero, 38000], [usaquen, 39000]]);
  await product('prodArena', 'Arena aglomerante 4 kg', arena, 28000, 'Arena sin olor', [[chapinero, 28000]]);
  await product('prodKitCachorro', 'Kit cachorro', ofertas, 60000, 'Concentrado, plato y juguete', [[chapinero, 60000], [usaquen, 60000]]);

  const consultas = await category('catConsultas', patitas, 'Consultas');
  const farmacia = await category('catFarmacia', patitas, 'Farmacia');
  const antipulgas = await category('catAntipulgas', patitas, 'Antipulgas', farmacia);
  const vitaminas = await category('catVitaminas', patitas, 'Vitaminas', farmacia);
  await product('prodConsulta', 'Consulta general', consultas, 50000, 'Valoración con médico veterinario', [[teusaquillo, 50000]]);
  await product('prodVacunacion', 'Vacunación', consultas, 35000, 'Aplicación de vacuna', [[teusaquillo, 35000]],
    [await modifier('modVacuna', 'Vacuna', true, true, [['Antirrábica', 0, true], ['Triple felina', 10000], ['Quíntuple canina', 15000]])]);
  await product('prodPipeta', 'Pipeta antipulgas', antipulgas, 42000, 'Protección por un mes', [[teusaquillo, 42000]],
    [await modifier('modPeso', 'Peso de la mascota', true, true, [['Hasta 10 kg', 0, true], ['10 a 25 kg', 6000], ['Más de 25 kg', 12000]])]);
  await product('prodMultivitaminico', 'Multivitamínico canino', vitaminas, 32000, 'Suplemento diario', [[teusaquillo, 32000]]);

  const peces = await category('catPeces', acuario, 'Peces');
  const acuarios = await category('catAcuarios', acuario, 'Acuarios');
  const alimentoPeces = await category('catAlimentoPeces', acuario, 'Alimento para peces', peces);
  const pecesVivos = await category('catPecesVivos', acuario, 'Peces vivos', peces);
  await product('prodEscamas', 'Escamas tropicales 50 g', alimentoPeces, 9000, 'Alimento en escamas', [[centro, 9000]]);
  await product('prodBetta', 'Pez betta', pecesVivos, 18000, 'Betta macho', [[centro, 18000]]);
  await product('prodAcuario20', 'Acuario 20 L', acuarios, 120000, 'Acuario de vidrio con tapa', [[centro, 120000]],
    [await modifier('modAccesorios', 'Accesorios', false, false, [['Filtro', 25000], ['Calentador', 30000], ['Luz LED', 20000]])]);

  const cash = await save('PaymentMethod', { name: 'Efectivo', isOnlinePayment: false }, 'pmEfectivo');
  const dataphone = await save('PaymentMethod', { name: 'Datáfono', isOnlinePayment: false }, 'pmDatafono');
  const card = await save('PaymentMethod', { name: 'Tarjeta de crédito', isOnlinePayment: true }, 'pmTarjeta');
  for (const [customer, methods] of [[marketPlace, [cash, card]], [mundo, [cash, dataphone, card]],
    [patitas, [cash, card]], [acuario, [cash, card]]]) {
    for (const method of methods) await save('PaymentMethodLanguage', { customer, method, name: method.get('name') });
  }

  for (const [id, name] of [['OsRecibido', 'Recibido'], ['OsPreparan', 'En preparación'], ['OsEnCamino', 'En camino'],
    ['jIkEo0eBV5', 'Entregado'], ['k4oUYyuVZ7', 'Cancelado']]) {
    await save('OrderState', { name }, id);
  }
  return { patitas };
}

async function seedDemoUser() {
  const username = `demo@superpet.local${BUSINESS_ID}`;
  if (await new Parse.Query(Parse.User).equalTo('username', username).first(M)) return;
  const user = await new Parse.User({ username, password: 'demo1234' }).signUp(null, M);
  const consumer = await save('Consumer', { user, email: 'demo@superpet.local', name: 'Ana Demo', phone: '3001234567' },
    'demoConsumer');
  for (const [id, address, description, lat, lng] of [['addrCasa', 'Calle 45 #13-20, Bogotá, Colombia', 'Casa', 4.6300, -74.0700],
    ['addrOficina', 'Calle 170 #54-30, Bogotá, Colombia', 'Oficina', 4.7550, -74.0450]]) {
    await save('ConsumerAddress', {
      consumer, address, description, name: '', city: 'Bogotá', country: 'Colombia', countryCode: 'CO',
      postalCode: '', location: new Parse.GeoPoint(lat, lng),
    }, id);
  }
  await save('CreditCard', { user, lastFour: '4242', type: 'VISA', expirationMonth: '12', expirationYear: '2030', default: true },
    'cardDemoVisa');
}

async function main() {
  // The coupon is saved last: when it is there, everything before it is too. The pictures are kept in the
  // files folder of the clone that loaded them: a clone whose folder lacks them loads the catalogue again.
  const loaded = await new Parse.Query('Coupon').equalTo('code', 'BIENVENIDO').first(M).catch(() => undefined);
  const marketPlace = loaded && await new Parse.Query('Customer').equalTo('businessId', BUSINESS_ID).first(M);
  if (marketPlace && (await fetch(marketPlace.get('image').url())).ok) {
    console.log('seed: already loaded');
    return;
  }
  for (const className of CATALOGUE) {
    await new Parse.Schema(className).purge().catch(() => undefined); // rows of an interrupted run
  }
  const { patitas } = await seedCatalogue();
  await seedDemoUser();
  await save('Coupon', { code: 'PATITAS10', percent: 10, customer: patitas, active: true });
  await save('Coupon', { code: 'BIENVENIDO', discount: 5000, active: true });
  console.log('seed: loaded');
}

main().catch(error => {
  console.error(error);
  process.exit(1);
});
