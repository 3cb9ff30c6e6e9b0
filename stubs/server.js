// Backend stand-in for the app's tests (contract: shared/backend.md): one HTTPS server with the
// REST calls and socket.io, for both backend.example and socket-server.example. State lives in
// memory, starts from seed.json (online: seconds before start; messages' msAgo: milliseconds before
// start; fields left out are ""), and every answer is computed from it.
// Env: STUB_KEY, STUB_CERT (PEM paths), STUB_HOST (default 127.0.0.2). Port 443.
const fs = require('fs');
const https = require('https');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const nowSec = () => Math.floor(Date.now() / 1000);
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const FIELDS = ['first_name', 'user_birthday', 'picture', 'picture1', 'picture2', 'picture3', 'picture4',
  'about', 'work', 'education', 'hobbies', 'location', 'latitude', 'longitude', 'androidID', 'iosID',
  'online', 'startDate', 'endDate'];

const start = Date.now();
const users = seed.users.map((u) => {
  const user = { ...u, online: String(nowSec() - u.online), block: [] };
  for (const f of FIELDS) user[f] = user[f] == null ? '' : String(user[f]);
  return user;
});
const byId = (id) => users.find((u) => u._id === id);
const reviews = {}; // "user>target" -> "yes" | "no"
for (const r of seed.reviews) reviews[r.user + '>' + r.target] = r.review;
const messages = seed.messages.map((m) => ({
  user: m.user, recipient: m.recipient, message: m.message, time: start - m.msAgo, seen: m.seen,
}));
const visits = []; // from POST /api/user/visit
const events = []; // client-visit:message and client-like:message from socket.io
const tokens = {}; // token -> user

function distanceKm(a, b) {
  const rad = (x) => (Number(x) * Math.PI) / 180;
  const h = Math.sin((rad(b.latitude) - rad(a.latitude)) / 2) ** 2
    + Math.cos(rad(a.latitude)) * Math.cos(rad(b.latitude)) * Math.sin((rad(b.longitude) - rad(a.longitude)) / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}

const hobbies = (u) => u.hobbies.split(',').map((h) => h.trim().toLowerCase()).filter(Boolean);

// Distance in km (not rounded) and the three whole per cent numbers of target as seen by me.
function scores(me, target) {
  const km = distanceKm(me, target);
  const theirs = hobbies(target);
  const mine = hobbies(me);
  const shared = theirs.filter((h) => mine.includes(h)).length;
  const years = Math.floor(Math.abs(Number(me.user_birthday) - Number(target.user_birthday)) / 31557600);
  return {
    km,
    number1: theirs.length ? Math.round((100 * shared) / theirs.length) : 0,
    number2: Math.max(0, 100 - 5 * years),
    number3: Math.max(0, 100 - Math.round(km)),
  };
}

// A user record as sent out ("People"); never email or password.
function person(me, u) {
  const s = scores(me, u);
  const p = { _id: u._id, gender: Boolean(u.gender) };
  for (const f of FIELDS) p[f] = u[f];
  return { ...p, distance: Math.round(s.km), number1: s.number1, number2: s.number2, number3: s.number3 };
}

const others = (me) => users.filter((u) => u !== me && !me.block.includes(u._id));
const between = (m, a, b) => (m.user === a && m.recipient === b) || (m.user === b && m.recipient === a);

// Authorised calls: (caller, body, query _id) -> [status, answer]
const routes = {
  'GET /api/user/cards': (me) => [200, others(me).filter((u) => !reviews[me._id + '>' + u._id]).map((u) => person(me, u))],
  'GET /api/user/people': (me) => [200, others(me).map((u) => person(me, u))],
  'GET /api/user/likes': (me) => [200, users.filter((u) => u !== me && reviews[u._id + '>' + me._id] === 'yes').map((u) => person(me, u))],
  'GET /api/user/matches': (me) => [200, users.filter((u) => u !== me && reviews[u._id + '>' + me._id] === 'yes'
    && reviews[me._id + '>' + u._id] === 'yes').map((u) => person(me, u))],
  'GET /api/user/chats': (me) => {
    const rows = [];
    const seen = new Set();
    for (const m of [...messages].reverse()) { // newest message first: its partner's row comes first
      if (m.user !== me._id && m.recipient !== me._id) continue;
      const partner = byId(m.user === me._id ? m.recipient : m.user);
      if (!partner || seen.has(partner._id)) continue;
      seen.add(partner._id);
      rows.push({ ...person(me, partner), message: m.message,
        messageSeen: m.user === me._id || m.seen, messageIsForMe: m.recipient === me._id });
    }
    return [200, rows];
  },
  'GET /api/user/messages': (me, body, id) => {
    const list = messages.filter((m) => between(m, me._id, id));
    for (const m of list) if (m.recipient === me._id) m.seen = true;
    return [200, list.map((m) => ({ user: m.user, recipient: m.recipient, message: m.message, time: m.time }))];
  },
  'POST /api/user/distance': (me, body, id) => {
    const target = byId(id);
    if (!target) return [404, { error: 'no such user' }];
    const s = scores(me, target);
    return [200, { distance: Math.round(s.km * 1000), number1: s.number1, number2: s.number2, number3: s.number3 }];
  },
  'POST /api/user/review': (me, body) => {
    reviews[me._id + '>' + body.target] = body.review;
    return [200, { ok: true }];
  },
  'POST /api/user/visit': (me, body) => {
    visits.push({ user: me._id, target: body.target, visit: body.visit, time: Date.now() });
    return [200, { ok: true }];
  },
  'POST /api/user/block': (me, body) => {
    const i = me.block.indexOf(body.target);
    if (i >= 0) me.block.splice(i, 1); else me.block.push(body.target);
    return [200, { block: [...me.block] }];
  },
};

async function handler(req, res) {
  const send = (status, answer) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  };
  const url = new URL(req.url, 'https://backend.example');
  const picture = url.pathname.match(/^\/pictures\/([\w-]+)\.png$/);
  if (req.method === 'GET' && picture) {
    fs.readFile(path.join(__dirname, 'pictures', picture[1] + '.png'), (err, data) => {
      if (err) return send(404, { error: 'not found' });
      res.writeHead(200, { 'Content-Type': 'image/png' });
      res.end(data);
    });
    return;
  }
  let text = '';
  for await (const chunk of req) text += chunk;
  let body;
  try { body = text ? JSON.parse(text) : {}; } catch (e) { return send(400, { error: 'bad JSON' }); }

  const route = req.method + ' ' + url.pathname;
  if (route === 'POST /api/user/login') {
    const me = users.find((u) => body.email && body.password && u.email === body.email && u.password === body.password);
    if (!me) return send(401, { error: 'wrong email or password' });
    const token = crypto.randomBytes(16).toString('hex');
    tokens[token] = me;
    me.online = String(nowSec());
    return send(200, { token, user: { ...person(me, me), paytimeAndroid: 0, block: [...me.block] } });
  }
  if (!routes[route]) return send(404, { error: 'not found' });
  const me = tokens[req.headers.authorization];
  if (!me) return send(401, { error: 'not signed in' });
  me.online = String(nowSec());
  send(...routes[route](me, body, url.searchParams.get('_id')));
}

const server = https.createServer({
  key: fs.readFileSync(process.env.STUB_KEY || 'target/stub/key.pem'),
  cert: fs.readFileSync(process.env.STUB_CERT || 'target/stub/cert.pem'),
}, handler);

// socket.io on the same server; Engine.IO 3 for the app's Java client 1.0.2.
const io = new Server(server, { allowEIO3: true });
io.on('connection', (socket) => {
  for (const name of ['client-visit:message', 'client-like:message', 'client-chat:message']) {
    socket.on(name, (data) => {
      const p = typeof data === 'string' ? JSON.parse(data) : data;
      console.log(name + ' ' + JSON.stringify(p));
      if (name !== 'client-chat:message') return events.push({ event: name, ...p });
      messages.push({ user: p.user, recipient: p.recipient, message: p.message, time: p.time, seen: false });
      io.emit('server-chat:message', p);
    });
  }
});

const host = process.env.STUB_HOST || '127.0.0.2';
server.listen(443, host, () => console.log(`backend stand-in listening on https://${host}:443`));
