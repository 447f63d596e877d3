// Stand-in for the FamSafe app's backend, for local runs and tests. Everything lives in
// memory and is lost on exit: users, sessions, contacts, messages, locations, controls.
// It serves the REST routes under /api/... that the app's Retrofit interfaces and OkHttp
// calls use, and socket.io (v4 protocol) on the same port for the app's SocketManager.
//
// Usage: node stubs/server/server.js [port] [--admin email]... [--access-ttl seconds]
//                                    [--faqs file.json] [--ice url]...
//   port          listen port on 127.0.0.1 (default 8787)
//   --admin       an account registered with this email gets the admin role
//   --access-ttl  lifetime of access tokens of renewable sessions (default 900)
//   --faqs        JSON file with the FAQ list served at /api/support/faqs
//                 ([{ id, category, question, answer }]; empty without it)
//   --ice         an ICE server URL handed to calls (none without it)
const http = require('node:http');
const fs = require('node:fs');
const auth = require('./auth');
const rt = require('./realtime');
const { store } = require('./store');
const {
  Router, HttpError, normalisePath, parseRequestBody, sendJson, REPLY, raw,
} = require('./http');

function parseArgs(argv) {
  const opts = { port: 8787, admins: new Set(), faqs: null, ice: [] };
  for (let i = 0; i < argv.length; i += 1) {
    const arg = argv[i];
    const value = () => {
      if (i + 1 >= argv.length) throw new Error(`${arg} needs a value`);
      i += 1;
      return argv[i];
    };
    if (arg === '--admin') opts.admins.add(value().trim().toLowerCase());
    else if (arg === '--access-ttl') auth.config.accessTtlSeconds = Math.max(1, parseInt(value(), 10) || 900);
    else if (arg === '--faqs') opts.faqs = value();
    else if (arg === '--ice') opts.ice.push(value());
    else if (/^\d+$/.test(arg)) opts.port = parseInt(arg, 10);
    else throw new Error(`unknown argument: ${arg}`);
  }
  return opts;
}

const opts = parseArgs(process.argv.slice(2));
if (opts.faqs) store.faqs = JSON.parse(fs.readFileSync(opts.faqs, 'utf8'));

const router = new Router();
require('./routes-accounts').register(router, opts);
require('./routes-social').register(router, opts);
require('./routes-family').register(router, opts);
require('./routes-controls').register(router, opts);
require('./routes-safety').register(router, opts);
require('./routes-calls').register(router, opts);
require('./routes-support').register(router, opts);
require('./routes-update').register(router, opts);

// Uploaded profile pictures and story media, served back as they were sent.
router.add('GET', 'uploads/:id', ({ params }) => {
  const file = store.uploads.get(params.id);
  if (!file) throw new HttpError(404, 'Not found', 'NOT_FOUND');
  return raw(file);
}, { auth: 'none' });

async function handle(req, res) {
  // "//api/..." must stay a path, not be read as a host.
  const url = new URL(req.url.replace(/^\/+/, '/'), 'http://localhost');
  const path = normalisePath(url.pathname);
  try {
    const found = router.match(req.method, path);
    if (!found) throw new HttpError(404, 'Not found', 'NOT_FOUND');
    if (found.methodNotAllowed) throw new HttpError(405, 'Method not allowed', 'METHOD_NOT_ALLOWED');
    const { route, params } = found;
    const ctx = {
      req, params, query: Object.fromEntries(url.searchParams), baseUrl: `http://${req.headers.host}`,
      user: null, session: null,
    };
    const { body, files } = await parseRequestBody(req);
    ctx.body = body && typeof body === 'object' ? body : {};
    ctx.files = files;
    if (route.auth !== 'none') {
      const who = auth.authenticate(req);
      ctx.user = who.user;
      ctx.session = who.session;
      if (route.auth === 'admin' && who.user.role !== 'admin') throw new HttpError(403, 'Admin only', 'FORBIDDEN');
    }
    const result = await route.handler(ctx);
    if (result && result[REPLY] === 'raw') {
      res.writeHead(200, { 'Content-Type': result.file.type || 'application/octet-stream', 'Content-Length': result.file.data.length });
      res.end(result.file.data);
    } else if (result && result[REPLY] === 'json') {
      sendJson(res, result.status, result.body, result.headers);
    } else {
      sendJson(res, 200, result === undefined ? { ok: true } : result);
    }
  } catch (error) {
    if (error instanceof HttpError) {
      sendJson(res, error.status, error.body, error.headers);
    } else {
      console.error(`${req.method} ${req.url} failed:`, error);
      sendJson(res, 500, { error: 'Internal error', code: 'INTERNAL' }, { 'Retry-After': '30' });
    }
  }
}

const server = http.createServer((req, res) => { handle(req, res); });
rt.attach(server);
server.listen(opts.port, '127.0.0.1', () => {
  console.log(`listening on 127.0.0.1:${opts.port}`);
});
