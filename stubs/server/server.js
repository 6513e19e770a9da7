'use strict';
// Stand-in for the Pelvidor server, so the app can be run and tested on this machine. It is not
// the real server: it keeps everything in memory and answers the app's own calls.
//  - accounts: e-mail and password (scrypt-hashed), the session cookie, sign-out, /me, password
//    reset requests (recorded), and a stand-in for Google sign-in: /native/google redirects to
//    pelvidor://auth?token=…&state=… for a fixed stand-in account, redeemed by the one-time-token verify;
//  - chat: sessions, messages and a per-session event stream. The assistant is a plain stand-in:
//    it sends the user's message as a `crawl` to a connected crawl agent (a service, car or home
//    crawl when a few plain keywords say so), relays its progress and completes the message with
//    the quotes or service providers it got back;
//  - watches, notifications, billing (a plain unpaid account, the web pass offer), the install
//    funnel, media interpretation (a plain answer built from the uploaded bytes), the update feed;
//  - the Socket.IO namespace /crawl-fleet, where the app's crawl agent connects with its session
//    cookie, takes crawl / rates / probe / cancel work and receives `notify` when a crawl result
//    beats one of its user's watches;
//  - the shopping sites the agent crawls, under /sites/<host>/… (sites.js, catalogue.json).
// Start: `node stubs/server/server.js`; PORT (default 8787, 0 picks a free one) and HOST
// (default 127.0.0.1) set where it listens, and it prints `listening on <port>`.

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const sites = require('./sites');

const { catalogue } = sites;
const COOKIE = 'better-auth.session_token';
const SHORT_LIMIT = 20;
const WEEK_LIMIT = 100;
const MAX_ACTIVE_WATCHES = 3;
const FREE_WATCHES = 5;
const MEDIA_DAILY_LIMIT = 10;
const CRAWL_TIMEOUT_MS = 90000;

const users = new Map(); // id -> account
const sessions = new Map(); // session token -> user id
const oneTimeTokens = new Map(); // token -> user id
const failedSignIns = new Map(); // e-mail -> failure times
const chats = new Map(); // session id -> { session, userId, messages }
const streams = new Map(); // session id -> open event-stream responses
const agents = new Map(); // user id -> connected agent sockets
const crawls = new Map(); // crawl id -> the chat message waiting for it
const mediaUse = new Map(); // user id and day -> media requests
const records = { passwordResets: [], funnel: [], checkouts: [], agentReports: [], crawlLogs: [] };

const now = () => new Date().toISOString();
const newId = (prefix) => `${prefix}_${crypto.randomBytes(6).toString('hex')}`;
const money = (n) => Number(n).toLocaleString('en-US');

class HttpError extends Error {
  constructor(status, code, message) {
    super(message || code);
    this.status = status;
    this.code = code;
  }
}

// ---- accounts ------------------------------------------------------------------------------

function hash(password, salt) {
  return crypto.scryptSync(password, salt, 32).toString('hex');
}

function createUser(email, name, password, phoneNumber) {
  const salt = crypto.randomBytes(16).toString('hex');
  const t = now();
  const user = {
    id: newId('u'), email, name, phoneNumber: phoneNumber || null, salt, hash: password ? hash(password, salt) : null,
    createdAt: t, updatedAt: t, sent: [], watchesMade: 0, watches: [], notifications: [],
  };
  users.set(user.id, user);
  return user;
}

const userByEmail = (email) => [...users.values()].find((u) => u.email === email);

function publicUser(u) {
  const since = (ms) => u.sent.filter((t) => Date.now() - t < ms);
  const window = (ms, limit) => {
    const inside = since(ms);
    return { used: inside.length, limit, resetsAt: inside.length ? new Date(inside[0] + ms).toISOString() : undefined };
  };
  return {
    id: u.id, email: u.email, name: u.name, phoneNumber: u.phoneNumber, createdAt: u.createdAt, updatedAt: u.updatedAt,
    usage: { inputTokens: 0, outputTokens: 0, totalTokens: 0 },
    credits: { plan: 'free', short: window(5 * 3600e3, SHORT_LIMIT), week: window(7 * 86400e3, WEEK_LIMIT) },
  };
}

function cookieValue(header) {
  const m = new RegExp(`(?:^|;\\s*)${COOKIE.replace('.', '\\.')}=([^;]+)`).exec(header || '');
  return m ? m[1] : null;
}

const userOf = (cookieHeader) => users.get(sessions.get(cookieValue(cookieHeader)));

function startSession(ctx, user) {
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, user.id);
  ctx.headers['Set-Cookie'] = `${COOKIE}=${token}; Path=/; HttpOnly; SameSite=Lax; Max-Age=2592000`;
  return { token, user: publicUser(user) };
}

function signUp(ctx, b) {
  const email = String(b.email || '').trim().toLowerCase();
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) throw new HttpError(400, 'INVALID_EMAIL', 'Invalid email');
  const password = String(b.password || '');
  if (password.length < 8) throw new HttpError(400, 'PASSWORD_TOO_SHORT', 'Password too short');
  if (password.length > 128) throw new HttpError(400, 'PASSWORD_TOO_LONG', 'Password too long');
  if (userByEmail(email)) throw new HttpError(422, 'USER_ALREADY_EXISTS', 'User already exists');
  return startSession(ctx, createUser(email, String(b.name || '').trim(), password, b.phoneNumber));
}

function signIn(ctx, b) {
  const email = String(b.email || '').trim().toLowerCase();
  const recent = (failedSignIns.get(email) || []).filter((t) => Date.now() - t < 60000);
  if (recent.length >= 5) throw new HttpError(429, 'TOO_MANY_REQUESTS', 'Too many attempts, try again later');
  const user = userByEmail(email);
  if (!user || !user.hash || hash(String(b.password || ''), user.salt) !== user.hash) {
    failedSignIns.set(email, [...recent, Date.now()]);
    throw new HttpError(401, 'INVALID_EMAIL_OR_PASSWORD', 'Invalid email or password');
  }
  failedSignIns.delete(email);
  return startSession(ctx, user);
}

/** Google sign-in is a service this stand-in can't be: it signs in one fixed stand-in account. */
function googleHandoff(ctx) {
  const { email, name } = catalogue.googleAccount;
  const user = userByEmail(email) || createUser(email, name, null, null);
  const token = crypto.randomBytes(16).toString('hex');
  oneTimeTokens.set(token, user.id);
  const state = ctx.url.searchParams.get('state') || '';
  ctx.status = 302;
  ctx.headers.Location = `pelvidor://auth?token=${token}&state=${encodeURIComponent(state)}`;
  return '';
}

function verifyOneTimeToken(ctx, b) {
  const userId = oneTimeTokens.get(b.token);
  oneTimeTokens.delete(b.token);
  if (!userId) throw new HttpError(400, 'INVALID_TOKEN', 'Invalid or used token');
  return startSession(ctx, users.get(userId));
}

function signOut(ctx) {
  sessions.delete(cookieValue(ctx.req.headers.cookie));
  ctx.headers['Set-Cookie'] = `${COOKIE}=; Path=/; Max-Age=0`;
  return { success: true };
}

function updateMe(ctx, b) {
  const u = ctx.user;
  if (b.name !== undefined && b.name !== null) u.name = String(b.name).trim();
  u.phoneNumber = b.phoneNumber || null;
  u.updatedAt = now();
  return { user: publicUser(u) };
}

// ---- chat ----------------------------------------------------------------------------------

function chatOf(ctx) {
  const chat = chats.get(ctx.params[0]);
  if (!chat || chat.userId !== ctx.user.id) throw new HttpError(404, 'NOT_FOUND', 'No such session');
  return chat;
}

function createSession(ctx, b) {
  const t = now();
  const session = { id: newId('s'), title: b.title || '', createdAt: t, updatedAt: t };
  chats.set(session.id, { session, userId: ctx.user.id, messages: [] });
  return { session };
}

function emit(chat, event) {
  for (const res of streams.get(chat.session.id) || []) res.write(`data: ${JSON.stringify(event)}\n\n`);
}

function openStream(ctx) {
  const chat = chatOf(ctx);
  ctx.res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache', Connection: 'keep-alive' });
  ctx.res.write(': connected\n\n');
  const open = streams.get(chat.session.id) || new Set();
  streams.set(chat.session.id, open.add(ctx.res));
  const beat = setInterval(() => ctx.res.write(': keep-alive\n\n'), 15000);
  ctx.req.on('close', () => { clearInterval(beat); open.delete(ctx.res); });
  return undefined;
}

/** Runs [work] once the session's event stream is open (the app opens it beside its first send), or after 3 s. */
function whenWatched(chat, work) {
  const started = Date.now();
  const poll = () => ((streams.get(chat.session.id) || new Set()).size || Date.now() - started > 3000 ? work() : setTimeout(poll, 25));
  setImmediate(poll);
}

function message(chat, role, status, text, origin) {
  const t = now();
  const m = { id: newId('m'), sessionId: chat.session.id, role, status, text, attachments: [], createdAt: t, updatedAt: t };
  if (origin) m.origin = origin;
  chat.messages.push(m);
  return m;
}

function sendMessage(ctx, b) {
  const chat = chatOf(ctx);
  const u = ctx.user;
  const credits = publicUser(u).credits.short;
  if (credits.used >= SHORT_LIMIT) {
    throw Object.assign(new HttpError(402, 'quota_exceeded', 'Credit limit reached'),
      { extra: { window: 'short', limitCredits: SHORT_LIMIT, resetsAt: credits.resetsAt } });
  }
  const text = String(b.text || '').trim();
  if (!text) throw new HttpError(400, 'EMPTY_MESSAGE', 'Empty message');
  u.sent.push(Date.now());
  const userMessage = message(chat, 'user', 'completed', text, b.origin);
  const assistantMessage = message(chat, 'assistant', 'pending', '');
  if (!chat.session.title) chat.session.title = text.slice(0, 40);
  chat.session.updatedAt = now();
  chat.session.lastMessagePreview = text.slice(0, 80);
  whenWatched(chat, () => runAssistant(chat, assistantMessage, text, b.locale || 'fa'));
  return { userMessage, assistantMessage, session: chat.session };
}

const SAY = {
  found: { fa: (n, q) => `${n} قیمت برای «${q}» پیدا شد.`, en: (n, q) => `Found ${n} prices for "${q}".`, ar: (n, q) => `تم العثور على ${n} أسعار لـ «${q}».` },
  none: { fa: (n, q) => `قیمتی برای «${q}» پیدا نشد.`, en: (n, q) => `No prices found for "${q}".`, ar: (n, q) => `لم يتم العثور على أسعار لـ «${q}».` },
  noAgent: {
    fa: () => 'هیچ دستگاهی برای جستجو وصل نیست؛ برنامه را روی گوشی باز نگه دارید.',
    en: () => 'No crawl agent is connected; keep the app open on a phone to search.',
    ar: () => 'لا يوجد جهاز متصل للبحث؛ أبقِ التطبيق مفتوحًا على الهاتف.',
  },
};
const say = (key, locale, n, q) => (SAY[key][locale] || SAY[key].fa)(n, q);

function agentFor(userId) {
  const own = [...(agents.get(userId) || [])];
  return own[0] || [...agents.values()].flatMap((set) => [...set])[0];
}

/** The stand-in assistant: a crawl by a connected agent, its progress relayed, its quotes attached. */
function runAssistant(chat, msg, query, locale) {
  emit(chat, { type: 'session.updated', session: chat.session });
  emit(chat, { type: 'message.stage', messageId: msg.id, stage: 'thinking' });
  const agent = agentFor(chat.userId);
  if (!agent) return finish(chat, msg, say('noAgent', locale), [], 'no_agent');
  const crawlId = newId('crawl');
  crawls.set(crawlId, { chat, msg, query, locale, agent, progress: new Map() });
  emit(chat, { type: 'message.stage', messageId: msg.id, stage: 'searching' });
  // Google is rendered in a browser view that this stand-in can't serve; shallow skips the shop-page renders.
  const sources = agent.data.sources.filter((s) => s !== 'google');
  const request = { id: crawlId, query, sources, limit: 8, timeoutMs: 45000, depth: 'shallow', collectLogs: true, ...crawlKind(query) };
  agent.timeout(CRAWL_TIMEOUT_MS).emit('crawl', request,
    (err, result) => {
      if (!err) return crawlResult(result);
      const pending = crawls.get(crawlId);
      if (!pending) return undefined;
      crawls.delete(crawlId);
      return fail(chat, msg, 'interrupted');
    });
  return undefined;
}

/** The plain stand-in's reading of what is asked: a service, a car, a home, or (by default) goods. */
function crawlKind(query) {
  const q = sites.normalize(query);
  if (/تعمیر|لوله|نقاشی|نظافت/.test(q)) return { serviceKind: 'services' };
  if (/خودرو|ماشین/.test(q) || catalogue.cars.some((c) => q.includes(sites.normalize(c.title.split(' ')[0])))) return { vehicleKind: 'car' };
  if (/آپارتمان|خانه|ملک/.test(q)) return { listingKind: /اجاره|رهن/.test(q) ? 'residential-rent' : 'residential-sell' };
  return {};
}

/** A home listing's facts, which the server keeps beside the listing the agent found. */
function withListingFacts(quote) {
  const listing = catalogue.listings.find((l) => l.facts && quote.url === `https://divar.ir/v/${l.id}`);
  return listing ? { ...quote, listing: listing.facts } : quote;
}

function finish(chat, msg, text, attachments, error) {
  if (msg.status !== 'pending') return;
  attachments.forEach((attachment, index) => {
    emit(chat, { type: 'message.attachment', messageId: msg.id, attachment, index });
  });
  emit(chat, { type: 'message.stage', messageId: msg.id, stage: 'writing' });
  Object.assign(msg, { status: 'completed', text, attachments, updatedAt: now() }, error ? { error } : {});
  emit(chat, { type: 'message.completed', message: msg });
}

function fail(chat, msg, error) {
  if (msg.status !== 'pending') return;
  Object.assign(msg, { status: 'failed', error, updatedAt: now() });
  emit(chat, { type: 'message.failed', messageId: msg.id, error });
}

function cancelMessage(ctx) {
  const chat = chatOf(ctx);
  const msg = chat.messages.find((m) => m.id === ctx.params[1]);
  if (!msg) throw new HttpError(404, 'NOT_FOUND', 'No such message');
  for (const [crawlId, c] of crawls) {
    if (c.msg === msg) {
      crawls.delete(crawlId);
      c.agent.emit('crawl:cancel', { id: crawlId });
    }
  }
  if (msg.status === 'pending') {
    Object.assign(msg, { status: 'cancelled', updatedAt: now() });
    emit(chat, { type: 'message.cancelled', message: msg });
  }
  return { ok: true };
}

/** A crawl result, through the crawl's ack or `crawl:result` (whichever comes first); false if not awaited. */
function crawlResult(result) {
  if (!result || !crawls.has(result.id)) return false;
  const c = crawls.get(result.id);
  crawls.delete(result.id);
  const quotes = (result.quotes || []).map(withListingFacts);
  const providers = result.providers || [];
  checkWatches(quotes);
  if (result.error && !quotes.length && !providers.length) fail(c.chat, c.msg, 'interrupted');
  else if (providers.length) {
    finish(c.chat, c.msg, say('found', c.locale, providers.length, c.query), [
      { type: 'service_providers', query: c.query, providers, partial: result.partial || undefined },
    ]);
  } else if (!quotes.length) finish(c.chat, c.msg, say('none', c.locale, 0, c.query), []);
  else {
    finish(c.chat, c.msg, say('found', c.locale, quotes.length, c.query), [
      { type: 'price_quotes', query: c.query, searchedQuery: c.query, quotes, partial: result.partial || undefined, watchCategory: 'general' },
    ]);
  }
  return true;
}

function crawlProgress(p) {
  const c = crawls.get(p && p.id);
  if (!c) return;
  c.progress.set(`${p.source}|${p.label || ''}`, { source: p.source, status: p.status, count: p.count, label: p.label });
  emit(c.chat, { type: 'crawl.progress', messageId: c.msg.id, query: c.query, sources: [...c.progress.values()] });
}

// ---- watches and notifications ------------------------------------------------------------

function pageOf(url) {
  let u;
  try { u = new URL(url); } catch (e) { return null; }
  for (const p of catalogue.products) {
    for (const o of p.offers) if (o.host === u.hostname.replace(/^www\./, '')) return { p, o, found: u.pathname === `/p/${p.id}` };
  }
  return null;
}

function previewWatch(ctx, b) {
  const page = pageOf(b.url);
  if (!page) throw new HttpError(422, 'watch_page_unreadable', 'The page could not be read');
  if (!page.found) throw new HttpError(422, 'watch_page_no_price', 'The page shows no price');
  return { query: page.p.title, title: page.p.title, baselinePrice: page.o.price, currency: 'IRT', site: page.o.host, finalUrl: b.url, image: page.p.image };
}

function listWatches(ctx) {
  const list = ctx.user.watches;
  return { watches: list, maxActive: MAX_ACTIVE_WATCHES, activeCount: list.filter((w) => w.status === 'active').length };
}

function createWatch(ctx, b) {
  const u = ctx.user;
  const active = u.watches.filter((w) => w.status === 'active');
  const page = b.mode === 'page' ? pageOf(b.pageUrl) : null;
  if (b.mode === 'page' && !page) throw new HttpError(422, 'watch_page_unreadable', 'The page could not be read');
  if (page && !page.found) throw new HttpError(422, 'watch_page_no_price', 'The page shows no price');
  if (Number(b.days) > 30) throw new HttpError(403, 'watch_requires_plan', 'Watches longer than 30 days need a plan');
  const key = sites.normalize(b.query).trim();
  if (active.some((w) => sites.normalize(w.query).trim() === key && w.pageUrl === (b.pageUrl || undefined))) {
    throw new HttpError(409, 'watch_already_exists', 'This watch already exists');
  }
  if (active.length >= MAX_ACTIVE_WATCHES) throw new HttpError(403, 'watch_limit_reached', 'Too many active watches');
  if (u.watchesMade >= FREE_WATCHES) throw new HttpError(403, 'watch_free_trial_used', 'The free watches are used up');
  u.watchesMade += 1;
  const t = Date.now();
  const watch = {
    id: newId('w'), query: String(b.query), category: b.category || 'general', targetPrice: Number(b.targetPrice),
    currency: b.currency || 'IRT', baselinePrice: Number(b.baselinePrice), checks: 0, status: 'active',
    expiresAt: new Date(t + Number(b.days || 7) * 86400e3).toISOString(), createdAt: new Date(t).toISOString(),
    mode: b.mode || 'market', pageUrl: b.mode === 'page' ? b.pageUrl : undefined, site: page ? page.o.host : undefined,
  };
  u.watches.unshift(watch);
  return { watch };
}

function cancelWatch(ctx) {
  const w = ctx.user.watches.find((x) => x.id === ctx.params[0]);
  if (!w) throw new HttpError(404, 'NOT_FOUND', 'No such watch');
  if (w.status === 'active') w.status = 'cancelled';
  return { ok: true };
}

/** Every active watch a crawl's quotes reach: checked, and fired with a notification and a `notify` push. */
function checkWatches(quotes) {
  for (const u of users.values()) {
    for (const w of u.watches.filter((x) => x.status === 'active')) {
      const hits = quotes.filter((q) => (w.mode === 'page' ? q.url === w.pageUrl : sites.score(w.query, { title: q.title }) > 0));
      if (!hits.length) continue;
      const best = hits.reduce((a, q) => (q.price < a.price ? q : a));
      Object.assign(w, { checks: w.checks + 1, lastPrice: best.price, lastCheckedAt: now() });
      if (best.price > w.targetPrice) continue;
      const site = best.siteName || best.site;
      Object.assign(w, { status: 'fired', firedAt: now(), firedPrice: best.price, firedUrl: best.url, firedSite: site });
      const note = {
        id: newId('n'), title: 'قیمت به هدف رسید', body: `${w.query}: ${money(best.price)} تومان در ${site}`,
        createdAt: now(), link: best.url, watchId: w.id,
      };
      u.notifications.unshift(note);
      for (const agent of agents.get(u.id) || []) {
        agent.emit('notify', { id: note.id, title: note.title, body: note.body, link: note.link, watchId: w.id });
      }
    }
  }
}

function listNotifications(ctx) {
  const list = ctx.user.notifications;
  return { notifications: list, unread: list.filter((n) => !n.readAt).length };
}

function markRead(ctx, b) {
  const t = now();
  for (const n of ctx.user.notifications) if (!n.readAt && (b.all || (b.ids || []).includes(n.id))) n.readAt = t;
  return { ok: true };
}

// ---- billing, funnel, media ----------------------------------------------------------------

function offer(discountCode) {
  const percent = discountCode ? catalogue.discounts[String(discountCode).toUpperCase()] : undefined;
  const passes = catalogue.passes.map((p) => (percent
    ? { ...p, listPriceToman: p.listPriceToman || p.priceToman, priceToman: Math.round(p.priceToman * (100 - percent) / 100) }
    : p));
  return {
    available: true, passes,
    discountCode: percent ? String(discountCode).toUpperCase() : undefined,
    discountRefused: discountCode && !percent ? 'invalid' : undefined,
  };
}

function checkout(ctx, b) {
  if (!catalogue.passes.some((p) => p.productId === b.productId)) throw new HttpError(400, 'unknown_sku', 'Unknown pass');
  if (b.discountCode && offer(b.discountCode).discountRefused) throw new HttpError(400, 'discount_refused', 'Discount refused');
  const id = newId('pay');
  records.checkouts.push({ id, userId: ctx.user.id, ...b });
  // Payment is a service this stand-in can't be: the page stays unpaid.
  return { checkoutUrl: `https://pay.stand-in.example/checkout/${id}` };
}

/** Reads a WAV's duration and loudness, or a JPEG's size; a plain stand-in for speech and image reading. */
function interpret(ctx) {
  const u = ctx.user;
  const day = `${u.id}:${now().slice(0, 10)}`;
  const used = mediaUse.get(day) || 0;
  if (used >= MEDIA_DAILY_LIMIT) {
    throw Object.assign(new HttpError(402, 'media_daily_limit', 'Daily media limit reached'), { extra: { limit: MEDIA_DAILY_LIMIT, paidLimit: 50 } });
  }
  mediaUse.set(day, used + 1);
  const body = ctx.body;
  const type = String(ctx.req.headers['content-type'] || '');
  const names = catalogue.products.map((p) => p.title);
  let picked = [];
  if (type.startsWith('audio/wav') && body.length > 44 && body.toString('ascii', 0, 4) === 'RIFF') {
    const rate = body.readUInt32LE(24);
    let peak = 0;
    for (let i = 44; i + 1 < body.length; i += 2) peak = Math.max(peak, Math.abs(body.readInt16LE(i)));
    const seconds = (body.length - 44) / 2 / rate;
    const count = Math.min(names.length, Math.ceil(seconds / 2));
    if (peak > 500) picked = names.slice(0, count);
  } else if (type.startsWith('image/jpeg') && body[0] === 0xff && body[1] === 0xd8) {
    for (let i = 2; i + 9 < body.length;) {
      const marker = body[i + 1];
      if (marker >= 0xc0 && marker <= 0xc2) {
        picked = [names[(body.readUInt16BE(i + 5) + body.readUInt16BE(i + 7)) % names.length]];
        break;
      }
      i += 2 + body.readUInt16BE(i + 2);
    }
  } else {
    throw new HttpError(415, 'media_unavailable', 'This kind of media is not read here');
  }
  if (!picked.length) throw new HttpError(422, 'media_unreadable', 'Nothing could be read from it');
  return { candidates: picked };
}

// ---- routing -------------------------------------------------------------------------------

const open = (handler) => ({ handler, auth: false });
const authed = (handler) => ({ handler, auth: true });
const ok = () => ({ ok: true });

const ROUTES = [
  ['POST', /^\/api\/auth\/sign-up\/email$/, open(signUp)],
  ['POST', /^\/api\/auth\/sign-in\/email$/, open(signIn)],
  ['POST', /^\/api\/auth\/sign-out$/, open(signOut)],
  ['POST', /^\/api\/auth\/request-password-reset$/, open((ctx, b) => { records.passwordResets.push({ email: b.email, redirectTo: b.redirectTo, at: now() }); return { status: true }; })],
  ['GET', /^\/native\/google$/, open(googleHandoff)],
  ['POST', /^\/api\/auth\/one-time-token\/verify$/, open(verifyOneTimeToken)],
  ['GET', /^\/me$/, authed((ctx) => ({ user: publicUser(ctx.user) }))],
  ['PATCH', /^\/me$/, authed(updateMe)],
  ['GET', /^\/chat\/sessions$/, authed((ctx) => ({
    sessions: [...chats.values()].filter((c) => c.userId === ctx.user.id).map((c) => c.session)
      .sort((a, b) => (a.updatedAt < b.updatedAt ? 1 : -1)),
  }))],
  ['POST', /^\/chat\/sessions$/, authed(createSession)],
  ['DELETE', /^\/chat\/sessions\/([^/]+)$/, authed((ctx) => { chats.delete(chatOf(ctx).session.id); return ok(); })],
  ['GET', /^\/chat\/sessions\/([^/]+)\/messages$/, authed((ctx) => ({ messages: chatOf(ctx).messages }))],
  ['POST', /^\/chat\/sessions\/([^/]+)\/messages$/, authed(sendMessage)],
  ['POST', /^\/chat\/sessions\/([^/]+)\/messages\/([^/]+)\/cancel$/, authed(cancelMessage)],
  ['GET', /^\/chat\/sessions\/([^/]+)\/stream$/, authed(openStream)],
  ['POST', /^\/chat\/media\/interpret$/, authed(interpret)],
  ['GET', /^\/watches$/, authed(listWatches)],
  ['POST', /^\/watches\/preview$/, authed(previewWatch)],
  ['POST', /^\/watches$/, authed(createWatch)],
  ['DELETE', /^\/watches\/([^/]+)$/, authed(cancelWatch)],
  ['GET', /^\/notifications$/, authed(listNotifications)],
  ['POST', /^\/notifications\/read$/, authed(markRead)],
  ['GET', /^\/billing\/subscription$/, authed(() => ({ active: false, autoRenewing: false, paidVia: 'none' }))],
  ['GET', /^\/billing\/sep\/offer$/, authed((ctx) => offer(ctx.url.searchParams.get('discountCode')))],
  ['POST', /^\/billing\/sep\/checkout$/, authed(checkout)],
  ['POST', /^\/billing\/(bazaar\/subscription|myket\/purchase)$/, authed(() => { throw new HttpError(400, 'purchase_invalid', 'No such purchase'); })],
  ['POST', /^\/public\/app-funnel$/, open((ctx, b) => { records.funnel.push({ ...b, at: now() }); return ok(); })],
  ['POST', /^\/fleet\/(rates|probe)$/, authed(forwardToAgent)],
  ['GET', /^\/android\/latest\.json$/, open(() => catalogue.update)],
  // The stand-in's own control: publish a release to the update feed ({ versionCode, versionName }).
  ['POST', /^\/stand-in\/release$/, open((ctx, b) => Object.assign(catalogue.update, b))],
  // What the stand-in was told: password resets, funnel steps, checkouts, agent reports, crawl logs.
  ['GET', /^\/stand-in\/records$/, open(() => records)],
];

/** Hands a rates or probe request to the caller's agent and answers with the agent's reply. */
function forwardToAgent(ctx, b) {
  const agent = agentFor(ctx.user.id);
  if (!agent) throw new HttpError(409, 'no_agent', 'No crawl agent is connected');
  return new Promise((resolve, reject) => {
    agent.timeout(60000).emit(ctx.params[0], { id: newId(ctx.params[0]), ...b }, (err, reply) => {
      if (err) return reject(new HttpError(504, 'agent_timeout', 'The agent did not answer'));
      const out = { ...(reply || {}) };
      for (const key of ['pageGzip', 'bodyGzip']) if (Buffer.isBuffer(out[key])) out[key] = { gzipBytes: out[key].length };
      return resolve(out);
    });
  });
}

function siteRequest(ctx) {
  const [, host, ...rest] = ctx.url.pathname.split('/').slice(1);
  const path = `/${rest.join('/')}`;
  const page = sites.answer(host, path, ctx.url.searchParams, { headers: ctx.req.headers, body: ctx.body.toString('utf8') });
  const answer = page || { status: 404, type: 'text/plain', body: 'not found' };
  ctx.res.writeHead(answer.status, { 'Content-Type': answer.type });
  ctx.res.end(answer.body);
}

async function handle(req, res) {
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  const ctx = { req, res, url: new URL(req.url, 'http://stand-in'), body: Buffer.concat(chunks), status: 200, headers: {} };
  if (ctx.url.pathname.startsWith('/sites/')) return siteRequest(ctx);
  try {
    const hit = ROUTES.map(([method, pattern, route]) => [method, pattern.exec(ctx.url.pathname), route])
      .find(([method, m]) => m && method === req.method);
    if (!hit) throw new HttpError(404, 'NOT_FOUND', 'Not found');
    const [, match, route] = hit;
    ctx.params = match.slice(1);
    if (route.auth) {
      ctx.user = userOf(req.headers.cookie);
      if (!ctx.user) throw new HttpError(401, 'UNAUTHORIZED', 'Sign in first');
    }
    const json = /json/.test(req.headers['content-type'] || '') && ctx.body.length ? JSON.parse(ctx.body.toString('utf8')) : {};
    const out = await route.handler(ctx, json);
    if (out === undefined) return undefined; // an event stream stays open
    res.writeHead(ctx.status, { 'Content-Type': 'application/json', ...ctx.headers });
    return res.end(typeof out === 'string' ? out : JSON.stringify(out));
  } catch (e) {
    const status = e.status || 500;
    res.writeHead(status, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({ code: e.code || 'INTERNAL', message: e.message, ...(e.extra || {}) }));
  }
}

// ---- the crawl fleet -----------------------------------------------------------------------

const server = http.createServer((req, res) => { handle(req, res).catch(() => res.end()); });
const io = new Server(server, { maxHttpBufferSize: 1e8 });
const fleet = io.of('/crawl-fleet');

fleet.use((socket, next) => {
  const auth = socket.handshake.auth || {};
  const user = userOf(auth.cookie);
  if (!user) return next(new Error('unauthorized'));
  socket.data = { userId: user.id, sources: String(auth.sources || '').split(',').filter(Boolean), appVersion: auth.appVersion };
  return next();
});

fleet.on('connection', (socket) => {
  const { userId } = socket.data;
  agents.set(userId, (agents.get(userId) || new Set()).add(socket));
  socket.on('crawl:progress', crawlProgress);
  socket.on('crawl:result', (result, ack) => {
    const fresh = crawlResult(result);
    if (typeof ack === 'function') ack({ accepted: fresh });
  });
  socket.on('crawl:log', (batch, ack) => {
    records.crawlLogs.push({ crawlId: batch && batch.crawlId, seq: batch && batch.seq, entries: ((batch && batch.entries) || []).length });
    if (typeof ack === 'function') ack({ accepted: true });
  });
  socket.on('agent:report', (report) => records.agentReports.push({ userId, ...report }));
  socket.on('disconnect', () => agents.get(userId).delete(socket));
});

server.listen(Number(process.env.PORT || 8787), process.env.HOST || '127.0.0.1', () => {
  console.log(`listening on ${server.address().port}`);
});
