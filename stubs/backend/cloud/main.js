// Cloud Code of the local stand-in for the app's Parse backend: every function that the app's
// analytics/CloudApi.kt calls, with the parameters it sends and the answer shapes it reads,
// computed from the stored rows.
const M = { useMasterKey: true };
const RECEIVED = 'OsRecibido'; // the state of every new order
const DELIVERED = 'jIkEo0eBV5'; // OrderDetailFragment.deliveredStateId
const CANCELLED = 'k4oUYyuVZ7'; // OngoingOrderItemView.ORDER_CANCELED

const fail = message => new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
const normalize = text => String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase().trim();
const pointer = (className, id) => Parse.Object.extend(className).createWithoutData(id);
const geoPoint = ({ lat, lng }) => new Parse.GeoPoint(Number(lat), Number(lng));
const byDistance = (pointSales, point) =>
  pointSales.sort((a, b) => a.get('location').kilometersTo(point) - b.get('location').kilometersTo(point));

async function customerOf(businessId) {
  const customer = await new Parse.Query('Customer').equalTo('businessId', businessId).first(M);
  if (!customer) throw fail(`No existe el negocio ${businessId}`);
  return customer;
}

// The Customer with this businessId, and its stores: the Customers whose marketPlace is that
// Customer, or the Customer itself when it is a single store.
async function storesOf(businessId) {
  const customer = await customerOf(businessId);
  const members = await new Parse.Query('Customer').equalTo('marketPlace', customer).include('types')
    .ascending('name').find(M);
  return { customer, stores: members.length ? members : [customer] };
}

async function pointSalesOf(stores) {
  return new Parse.Query('CustomerPointSale').containedIn('customer', stores).include('customer')
    .ascending('name').limit(1000).find(M);
}

// Google's encoded polyline format, as stored in coverageEncode, to [lat, lng] pairs.
function decodePolyline(text) {
  const points = [];
  let index = 0, lat = 0, lng = 0;
  while (index < text.length) {
    const deltas = [];
    for (let k = 0; k < 2; k++) {
      let shift = 0, value = 0, byte;
      do {
        byte = text.charCodeAt(index++) - 63;
        value |= (byte & 0x1f) << shift;
        shift += 5;
      } while (byte >= 0x20);
      deltas.push(value & 1 ? ~(value >> 1) : value >> 1);
    }
    lat += deltas[0];
    lng += deltas[1];
    points.push([lat / 1e5, lng / 1e5]);
  }
  return points;
}

// Whether the point lies inside the point of sale's coverage polygon (ray casting).
function covers(pointSale, point) {
  const polygon = decodePolyline(pointSale.get('coverageEncode') || '');
  let inside = false;
  for (let i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
    const [latI, lngI] = polygon[i], [latJ, lngJ] = polygon[j];
    if ((latI > point.latitude) !== (latJ > point.latitude) &&
        point.longitude < (lngJ - lngI) * (point.latitude - latI) / (latJ - latI) + lngI) {
      inside = !inside;
    }
  }
  return inside;
}

// {productObjectId: price} for every product sold at the point of sale.
async function pricesAt(pointSale) {
  const rows = await new Parse.Query('ProductPointSale').equalTo('pointSale', pointSale).limit(1000).find(M);
  const prices = {};
  rows.forEach(row => { prices[row.get('product').id] = row.get('price'); });
  return prices;
}

function rootCategories(customer) {
  return new Parse.Query('Category').equalTo('customer', customer).doesNotExist('parent').ascending('name').find(M);
}

// Hours are "HH:mm" in the server's local time; daysActive counts 1 = Monday ... 7 = Sunday.
const minutes = hhmm => { const [h, m] = hhmm.split(':').map(Number); return h * 60 + m; };
const weekday = date => date.getDay() || 7;

function schedulesOf(pointSale) {
  return new Parse.Query('CustomerPointSaleSchedule').equalTo('customerPointSale', pointSale)
    .ascending('hourStart').find(M);
}

function isOpen(schedules, date) {
  const now = date.getHours() * 60 + date.getMinutes();
  return schedules.some(s => s.get('daysActive').includes(weekday(date)) &&
    minutes(s.get('hourStart')) <= now && now <= minutes(s.get('hourEnd')));
}

// 12-hour "hh:mm:ss AM" as PaymentCheckoutActivity parses it.
function clock(total) {
  const hours = Math.floor(total / 60) % 24, pad = n => String(n).padStart(2, '0');
  return `${pad(hours % 12 || 12)}:${pad(total % 60)}:00 ${hours < 12 ? 'AM' : 'PM'}`;
}

// One range per opening period of the day, cut into half-hour intervals "hh:mm:ss AM - hh:mm:ss AM".
async function scheduleRanges({ pointSale, date }, service) {
  const store = await new Parse.Query('CustomerPointSale').get(pointSale, M);
  const [year, month, day] = String(date).split('-').map(Number);
  const dayOfWeek = weekday(new Date(year, month - 1, day));
  const offered = service === 'pickup' ? store.get('pickup') === true : store.get('delivery') !== false;
  const ranges = [];
  for (const schedule of offered ? await schedulesOf(store) : []) {
    if (!schedule.get('daysActive').includes(dayOfWeek)) continue;
    const intervals = [];
    for (let t = minutes(schedule.get('hourStart')); t + 30 <= minutes(schedule.get('hourEnd')); t += 30) {
      intervals.push(`${clock(t)} - ${clock(t + 30)}`);
    }
    ranges.push({ intervals });
  }
  return { ranges };
}

async function consumerOf(user) {
  return user ? new Parse.Query('Consumer').equalTo('user', user).first(M) : undefined;
}

Parse.Cloud.beforeSave('Order', ({ object }) => {
  if (object.isNew() && !object.get('state')) object.set('state', pointer('OrderState', RECEIVED));
});

// Catalogue mode {businessId, category ("" for the root), pointSale}: the sub-categories, or when the
// category has none, its products sold at the point of sale with every price there.
// Nearby mode {businessId, lat, lng}: the nearest of the business's points of sale whose coverage
// holds the point (an error when none does), its open flags, hours, prices and root categories;
// preferenceFlag tells that the point is inside its coverage.
Parse.Cloud.define('getProducts', async ({ params }) => {
  if (params.pointSale) {
    const store = await new Parse.Query('CustomerPointSale').get(params.pointSale, M);
    if (!params.category) return { categories: await rootCategories(store.get('customer')) };
    const category = pointer('Category', params.category);
    const children = await new Parse.Query('Category').equalTo('parent', category).ascending('name').find(M);
    if (children.length) return { categories: children };
    const prices = await pricesAt(store);
    const products = await new Parse.Query('Product').equalTo('category', category)
      .containedIn('objectId', Object.keys(prices))
      .include(['category', 'modifiers.items', 'modifiersGroups.modifiers.items'])
      .ascending('name').limit(1000).find(M);
    return { products, productsPointSale: prices };
  }
  const point = geoPoint(params);
  const { stores } = await storesOf(params.businessId);
  const store = byDistance(await pointSalesOf(stores), point).find(pointSale => covers(pointSale, point));
  if (!store) throw fail('No hay cobertura en esta ubicación');
  const schedules = await schedulesOf(store);
  const open = isOpen(schedules, new Date());
  return {
    pointSale: store,
    pointSaleIsOpen: open && store.get('delivery') !== false,
    pointSaleIsOpenPickup: open && store.get('pickup') === true,
    pointSaleSchedules: schedules,
    productsPointSale: await pricesAt(store),
    preferenceFlag: true, // the store was chosen for covering the point
    categories: await rootCategories(store.get('customer')),
  };
});

// The marketplace's stores that deliver to the point (type "delivery", the default) or offer pickup,
// nearest first.
async function storesServing({ businessId, type }, point) {
  const { customer, stores } = await storesOf(businessId);
  const serving = byDistance((await pointSalesOf(stores)).filter(pointSale => type === 'pickup'
    ? pointSale.get('pickup') === true
    : pointSale.get('delivery') !== false && covers(pointSale, point)), point);
  const customers = [];
  serving.forEach(pointSale => {
    const store = stores.find(s => s.id === pointSale.get('customer').id);
    if (!customers.includes(store)) customers.push(store);
  });
  return { customer, customers };
}

// The stores serving the point, the customer types they carry, and the marketplace itself.
Parse.Cloud.define('businessesMarketPlace', async ({ params }) => {
  const { customer, customers } = await storesServing(params, geoPoint(params));
  const typeIds = customers.flatMap(store => (store.get('types') || []).map(type => type.id));
  const types = await new Parse.Query('CustomerType').equalTo('customer', customer).include('customer')
    .ascending('name').find(M);
  return { customers, categories: types.filter(type => typeIds.includes(type.id)), marketPlace: customer };
});

Parse.Cloud.define('getPointSales', async ({ params }) => pointSalesOf((await storesOf(params.businessId)).stores));

Parse.Cloud.define('getPointSalesPickUp', async ({ params }) =>
  (await pointSalesOf((await storesOf(params.businessId)).stores)).filter(pointSale => pointSale.get('pickup') === true));

Parse.Cloud.define('isInsideCoverage', async ({ params }) => {
  const store = await new Parse.Query('CustomerPointSale').get(params.pointSale, M);
  return { result: covers(store, geoPoint(params)) };
});

// The stores that the marketplace lists for the point (no type is sent: delivery) whose name or
// customer type matches q, nearest first.
Parse.Cloud.define('searchCommerce', async ({ params }) => {
  const q = normalize(params.q);
  const { customers } = await storesServing(params, geoPoint(params));
  return customers
    .filter(store => normalize(store.get('name')).includes(q) ||
      (store.get('types') || []).some(type => normalize(type.get('name')).includes(q)))
    .map(store => ({ id: store.id, name: store.get('name'), image: store.get('image') }));
});

// Categories and products of the business whose name (or a product's description) matches q.
Parse.Cloud.define('search', async ({ params }) => {
  const q = normalize(params.q);
  const { stores } = await storesOf(params.businessId);
  const categories = await new Parse.Query('Category').containedIn('customer', stores).ascending('name').limit(1000).find(M);
  const products = await new Parse.Query('Product').containedIn('category', categories).ascending('name').limit(1000).find(M);
  const found = (list, type, keys) => list
    .filter(row => keys.some(key => normalize(row.get(key)).includes(q)))
    .map(row => ({ id: row.id, name: row.get('name'), type, image: row.get('image') }));
  return [...found(categories, 'Category', ['name']), ...found(products, 'Product', ['name', 'description'])];
});

Parse.Cloud.define('paymentMethods', async ({ params }) =>
  new Parse.Query('PaymentMethodLanguage').equalTo('customer', await customerOf(params.businessId)).include('method')
    .ascending('createdAt').find(M));

Parse.Cloud.define('getSchedulesDeliveryPointSale', ({ params }) => scheduleRanges(params, 'delivery'));

Parse.Cloud.define('getSchedulesPointSale', ({ params }) => scheduleRanges(params, 'pickup'));

// {totalDiscount}: the coupon's fixed discount, or its percent of the saved cart's subtotal.
Parse.Cloud.define('validateCoupon', async ({ params }) => {
  const store = await new Parse.Query('CustomerPointSale').get(params.pointSale, M);
  const coupon = await new Parse.Query('Coupon').equalTo('code', String(params.code || '').trim().toUpperCase())
    .equalTo('active', true).first(M);
  if (!coupon || (coupon.get('customer') && coupon.get('customer').id !== store.get('customer').id)) {
    throw fail('Cupón no válido');
  }
  if (!coupon.get('percent')) return { totalDiscount: coupon.get('discount') };
  const cart = params.cartId &&
    await new Parse.Query('Cart').include('items').get(params.cartId, M).catch(() => undefined);
  const subtotal = ((cart && cart.get('items')) || []).reduce((sum, item) => sum + item.get('price') * item.get('amount'), 0);
  return { totalDiscount: Math.round(subtotal * coupon.get('percent') / 100) };
});

// The signed-in user's orders at the business: "ongoing" until delivered or cancelled, and
// "delivered" while they wait for a rating. Newest first.
Parse.Cloud.define('orders', async ({ params, user }) => {
  const consumer = await consumerOf(user);
  if (!consumer) return { ongoing: [], delivered: [] };
  const pointSales = await pointSalesOf((await storesOf(params.businessId)).stores);
  const orders = await new Parse.Query('Order').equalTo('consumer', consumer).containedIn('pointSale', pointSales)
    .include(['consumerAddress', 'pointSale.customer', 'state', 'paymentMethod', 'creditCard', 'items.product'])
    .descending('createdAt').limit(1000).find(M);
  const stateOf = order => order.get('state') && order.get('state').id;
  return {
    ongoing: orders.filter(order => ![DELIVERED, CANCELLED].includes(stateOf(order))),
    delivered: orders.filter(order => stateOf(order) === DELIVERED && order.get('score') === undefined),
  };
});

Parse.Cloud.define('rateOrder', async ({ params }) => {
  const score = Number(params.score);
  if (!(score >= 1 && score <= 5)) throw fail('La calificación debe estar entre 1 y 5');
  const order = await new Parse.Query('Order').get(params.orderId, M);
  order.set('score', score);
  if (params.comment) order.set('commentScore', params.comment);
  return order.save(null, M);
});

// Whether an e-mail account exists: the app names users e-mail + businessId (its package name).
Parse.Cloud.define('accountWithEmailExists', async ({ params }) => {
  const email = String(params.email || '').trim();
  if (!email) return false;
  const usernames = [email + params.businessId, email.toLowerCase() + params.businessId];
  return !!await new Parse.Query(Parse.User).containedIn('username', usernames).first(M);
});

function brandOf(number) {
  if (/^4/.test(number)) return 'VISA';
  if (/^(5[1-5]|2[2-7])/.test(number)) return 'MASTERCARD';
  if (/^3[47]/.test(number)) return 'AMEX';
  if (/^3(0[0-5]|[689])/.test(number)) return 'DINERS';
  return 'OTRA';
}

function luhn(number) {
  let sum = 0;
  [...number].reverse().forEach((digit, i) => {
    const d = Number(digit) * (i % 2 ? 2 : 1);
    sum += d > 9 ? d - 9 : d;
  });
  return sum % 10 === 0;
}

// Checks the card and stores it for the signed-in user with its last four digits and brand (no
// full number or code is kept); the user's first card is the default.
Parse.Cloud.define('addCreditCard', async ({ params, user }) => {
  if (!user) throw fail('Inicia sesión para agregar una tarjeta');
  const number = String(params.number || '').replace(/\D/g, '');
  const month = Number(params.expirationMonth), year = Number(params.expirationYear), now = new Date();
  if (number.length < 13 || number.length > 19 || !luhn(number)) throw fail('El número de la tarjeta no es válido');
  if (!(month >= 1 && month <= 12) || year < now.getFullYear() ||
      (year === now.getFullYear() && month < now.getMonth() + 1)) throw fail('La fecha de expiración no es válida');
  if (!/^\d{3,4}$/.test(String(params.verificationNumber || ''))) throw fail('El código de seguridad no es válido');
  const owner = Parse.User.createWithoutData(user.id);
  const hasCards = await new Parse.Query('CreditCard').equalTo('user', owner).first(M);
  const card = new Parse.Object('CreditCard', {
    user: owner,
    lastFour: number.slice(-4),
    type: brandOf(number),
    expirationMonth: String(params.expirationMonth),
    expirationYear: String(params.expirationYear),
    default: !hasCards,
  });
  return card.save(null, M);
});

// No mail service stands behind this backend: the account is looked up by its e-mail and the
// answer is the message the app shows.
Parse.Cloud.define('resetPassword', async ({ params }) => {
  const email = String(params.email || '').trim();
  const exactly = `^${email.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')}$`;
  const found = await new Parse.Query('Consumer').matches('email', exactly, 'i').exists('user').first(M) ||
    await new Parse.Query(Parse.User).equalTo('username', email + params.businessId).first(M);
  if (!email || !found) throw fail(`No hay ninguna cuenta con el correo ${email}`);
  return `Te enviamos a ${email} las instrucciones para restablecer tu contraseña`;
});
