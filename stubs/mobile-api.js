// Stand-in for the company's mobile API server, which can't be had here: it serves the
// /api/mobile/v1 endpoints that the app calls, computing each answer from seed.json beside it.
// Posted orders live in memory until the process ends. Node 20, no packages.
// Usage: node stubs/mobile-api.js [port]   (listens on 127.0.0.1, default 8080)
'use strict';
const http = require('http');
const crypto = require('crypto');
const seed = require('./seed.json');

const DAY = 86400000;
const start = Date.now();
const tokens = new Map(); // token -> user
const requests = new Map(); // userId:requestId -> order id
const orders = seed.orders.map(o => ({
  ...o,
  createdAt: new Date(start - o.daysAgo * DAY).toISOString(),
  issuedAt: o.issued ? new Date(start - o.daysAgo * DAY).toISOString() : null,
  lines: o.lines.map(([productId, quantity]) => ({productId, quantity}))
}));

class Failure extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const byId = (list, id) => list.find(item => String(item.id) === String(id));

// Tehran's Persian calendar date of an ISO instant as one comparable number, e.g. 14030705.
const persian = new Intl.DateTimeFormat('en-US-u-ca-persian-nu-latn',
  {timeZone: 'Asia/Tehran', year: 'numeric', month: 'numeric', day: 'numeric'});
function dayOf(iso) {
  const part = type => Number(persian.formatToParts(new Date(iso)).find(p => p.type === type).value);
  return part('year') * 10000 + part('month') * 100 + part('day');
}
function dateParam(value) {
  const match = /^(\d{4})\/(\d{1,2})\/(\d{1,2})$/.exec(value || '');
  if (!match || +match[2] < 1 || +match[2] > 12 || +match[3] < 1 || +match[3] > 31) {
    throw new Failure(400, 'تاریخ باید به شکل سال/ماه/روز باشد.');
  }
  return +match[1] * 10000 + +match[2] * 100 + +match[3];
}

// Checks a customer and draft lines as a quote or an order post sends them.
function draft(body) {
  const customer = byId(seed.customers, body.customerId);
  if (!customer) throw new Failure(400, 'مشتری انتخاب شده پیدا نشد.');
  const lines = Array.isArray(body.lines) ? body.lines : [];
  if (lines.length === 0 || lines.length > 100) throw new Failure(400, 'سفارش باید ۱ تا ۱۰۰ قلم کالا داشته باشد.');
  for (const line of lines) {
    if (!byId(seed.products, line.productId)) throw new Failure(400, 'کالای سفارش پیدا نشد.');
    if (!Number.isInteger(line.quantity) || line.quantity < 1 || line.quantity > 1000000) {
      throw new Failure(400, 'تعداد هر کالا باید عدد صحیحی بین ۱ تا ۱٬۰۰۰٬۰۰۰ باشد.');
    }
  }
  return {customer, lines: lines.map(line => ({productId: Number(line.productId), quantity: line.quantity}))};
}

// Prices lines: row total, the product's discount and VAT on what remains, a gift line for each
// full step of a gift rule, then the customer's invoice discount and the total.
function quote(customer, lines) {
  const priced = [];
  const add = (product, quantity, isGift) => {
    const rowTotal = product.price * quantity;
    const lineDiscount = isGift ? rowTotal : Math.round(rowTotal * product.discount / 100);
    const vatAmount = Math.round((rowTotal - lineDiscount) * product.vat / 100);
    priced.push({productId: product.id, isGift, productName: product.name, code: product.code, quantity,
      unit: product.unit, unitPrice: product.price, rowTotal, lineDiscount, vatAmount});
  };
  for (const line of lines) {
    const product = byId(seed.products, line.productId);
    add(product, line.quantity, false);
    const gift = product.gift && Math.floor(line.quantity / product.gift.every) * product.gift.quantity;
    if (gift) add(byId(seed.products, product.gift.productId), gift, true);
  }
  const net = priced.reduce((sum, l) => sum + l.rowTotal - l.lineDiscount, 0);
  const vat = priced.reduce((sum, l) => sum + l.vatAmount, 0);
  const invoiceDiscount = Math.round(net * customer.invoiceDiscount / 100);
  const message = customer.invoiceDiscount ? `تخفیف ${customer.invoiceDiscount}٪ فاکتور برای این مشتری اعمال شد.` : '';
  return {message, lines: priced, invoiceDiscount, total: net + vat - invoiceDiscount};
}

const nameOf = id => (byId(seed.users, id) || {}).name || null;

function summary(order) {
  return {id: order.id, customerName: byId(seed.customers, order.customer).name, issuedAtUtc: order.issuedAt,
    createdAtUtc: order.createdAt, payable: quote(byId(seed.customers, order.customer), order.lines).total};
}

function details(order) {
  const customer = byId(seed.customers, order.customer);
  const priced = quote(customer, order.lines);
  return {customerName: customer.name, issuedAtUtc: order.issuedAt, createdAtUtc: order.createdAt,
    distributorName: nameOf(order.distributor), customerAddress: customer.address, customerPhone: customer.phone,
    latitude: customer.latitude, longitude: customer.longitude,
    lines: priced.lines.map(l => ({name: l.productName, code: l.code, isGift: l.isGift, quantity: l.quantity,
      unit: l.unit, unitPrice: l.unitPrice, discount: l.lineDiscount, vat: l.vatAmount})),
    invoiceDiscount: priced.invoiceDiscount, total: priced.total, calculationMessage: priced.message};
}

// Newest first, filtered by customer name or document number, ten a page below beforeId.
function page(list, query) {
  const search = (query.get('search') || '').trim();
  const before = Number(query.get('beforeId')) || Infinity;
  const found = list
    .filter(o => o.id < before)
    .filter(o => !search || String(o.id) === search || byId(seed.customers, o.customer).name.includes(search))
    .sort((a, b) => b.id - a.id);
  return {orders: found.slice(0, 10).map(summary), hasMore: found.length > 10};
}

function invoicesIn(user, query) {
  const from = dateParam(query.get('fromDate'));
  const to = dateParam(query.get('toDate'));
  return orders.filter(o => o.issuedAt && o.distributor === user.id && dayOf(o.issuedAt) >= from && dayOf(o.issuedAt) <= to);
}

function deliveryNote(user, query) {
  const rows = new Map();
  for (const order of invoicesIn(user, query)) {
    for (const line of quote(byId(seed.customers, order.customer), order.lines).lines) {
      const key = `${line.productId}:${line.isGift}`;
      const row = rows.get(key) || {productName: line.productName, code: line.code, isGift: line.isGift, quantity: 0,
        unit: line.unit, amount: 0, salesDiscount: 0, giftAmount: 0};
      row.quantity += line.quantity;
      row.amount += line.rowTotal;
      if (line.isGift) row.giftAmount += line.rowTotal;
      else row.salesDiscount += line.lineDiscount;
      rows.set(key, row);
    }
  }
  const list = [...rows.values()];
  const sum = key => list.reduce((total, row) => total + row[key], 0);
  return {distributorName: user.name, fromDate: query.get('fromDate'), toDate: query.get('toDate'), rows: list,
    total: sum('amount'), salesDiscount: sum('salesDiscount'), giftAmount: sum('giftAmount')};
}

function postOrder(user, body) {
  const key = `${user.id}:${body.requestId}`;
  if (!body.requestId) throw new Failure(400, 'شناسه\u0654 درخواست فرستاده نشده است.');
  if (requests.has(key)) return {id: requests.get(key)};
  const {customer, lines} = draft(body);
  const distributor = body.distributorId == null ? null : byId(seed.users, body.distributorId);
  if (body.distributorId != null && !(distributor && distributor.distributor)) throw new Failure(400, 'تحویل\u200cدهنده پیدا نشد.');
  const now = new Date().toISOString();
  const order = {id: Math.max(...orders.map(o => o.id)) + 1, user: user.id, customer: customer.id,
    distributor: distributor && distributor.id, createdAt: now, issuedAt: null, lines};
  orders.push(order);
  requests.set(key, order.id);
  return {id: order.id};
}

function route(method, path, query, body, user) {
  const includes = (...values) => values.some(v => String(v).includes(query.get('search') || ''));
  let match;
  if (method === 'GET' && path === '/sales/orders') return page(orders.filter(o => o.user === user.id), query);
  if (method === 'GET' && path === '/deliveries') {
    const ids = new Set(invoicesIn(user, query).map(o => o.id));
    return page(orders.filter(o => ids.has(o.id)), query);
  }
  if (method === 'GET' && (match = /^\/(sales\/orders|deliveries)\/(\d+)$/.exec(path))) {
    const order = byId(orders, match[2]);
    const mine = order && (match[1] === 'deliveries' ? order.issuedAt && order.distributor === user.id : order.user === user.id);
    if (!mine) throw new Failure(404, 'این سند پیدا نشد.');
    return details(order);
  }
  if (method === 'GET' && path === '/delivery-note') return deliveryNote(user, query);
  if (method === 'GET' && path === '/sales/options') {
    return {distributors: seed.users.filter(u => u.distributor).map(u => ({id: u.id, name: u.name}))};
  }
  if (method === 'GET' && path === '/sales/customers') {
    return seed.customers.filter(c => includes(c.name, c.code, c.phone)).map(c => ({id: c.id, name: c.name}));
  }
  if (method === 'GET' && path === '/sales/products') {
    if (!byId(seed.customers, query.get('customerId'))) throw new Failure(400, 'مشتری انتخاب شده پیدا نشد.');
    const exact = p => p.code.toLowerCase() === (query.get('search') || '').trim().toLowerCase();
    return seed.products.filter(p => includes(p.name, p.code) || exact(p))
      .sort((a, b) => exact(b) - exact(a))
      .map(p => ({id: p.id, name: p.name, code: p.code, unit: p.unit, exactCodeMatch: exact(p)}));
  }
  if (method === 'POST' && path === '/sales/quote') {
    const {customer, lines} = draft(body);
    return quote(customer, lines);
  }
  if (method === 'POST' && path === '/sales/orders') return postOrder(user, body);
  throw new Failure(404, 'این نشانی در سرور نیست.');
}

function handle(request, body) {
  const url = new URL(request.url, 'http://localhost');
  const path = url.pathname.replace(/^\/api\/mobile\/v1/, '');
  if (path === url.pathname) throw new Failure(404, 'این نشانی در سرور نیست.');
  let json = {};
  try { json = body ? JSON.parse(body) : {}; } catch (e) { throw new Failure(400, 'بدنه\u0654 درخواست JSON نیست.'); }
  if (request.method === 'POST' && path === '/auth/login') {
    const user = seed.users.find(u => u.userName === json.userName && u.password === json.password);
    if (!user) throw new Failure(401, 'نام کاربری یا رمز عبور درست نیست.');
    const token = crypto.randomUUID();
    tokens.set(token, user);
    return {token, name: user.name};
  }
  const user = tokens.get((request.headers.authorization || '').replace(/^Bearer /, ''));
  if (!user) throw new Failure(401, 'ابتدا وارد حساب خود شوید.');
  return route(request.method, path, url.searchParams, json, user);
}

const server = http.createServer((request, response) => {
  let body = '';
  request.setEncoding('utf8');
  request.on('data', chunk => { body += chunk; });
  request.on('end', () => {
    let status = 200, reply;
    try {
      reply = handle(request, body);
    } catch (e) {
      status = e.status || 500;
      reply = {message: e.status ? e.message : 'خطای سرور'};
      if (!e.status) console.error(e);
    }
    response.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
    response.end(JSON.stringify(reply));
  });
});
const port = Number(process.argv[2]) || 8080;
server.listen(port, '127.0.0.1', () => console.log(`mobile API stand-in on http://127.0.0.1:${port}`));
