// Tiny HTTP layer: a router keyed on method + path pattern, JSON and multipart bodies,
// and JSON replies. Paths are matched after collapsing repeated slashes, so
// "//api/auth/refresh" and "/api/auth/refresh" are the same route.

class HttpError extends Error {
  constructor(status, error, code, extra) {
    super(error);
    this.status = status;
    this.body = { error, ...(code ? { code } : {}), ...(extra || {}) };
    this.headers = {};
  }
}

const fail = (status, error, code, extra) => { throw new HttpError(status, error, code, extra); };

function normalisePath(pathname) {
  return pathname.replace(/\/{2,}/g, '/').replace(/^\/|\/$/g, '');
}

class Router {
  constructor() { this.routes = []; }

  // pattern like "api/users/:id/profile"; opts.auth: 'user' (default), 'none', 'admin'
  add(method, pattern, handler, opts = {}) {
    const names = [];
    const source = pattern.split('/').map((part) => {
      if (part.startsWith(':')) { names.push(part.slice(1)); return '([^/]+)'; }
      return part.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    }).join('/');
    this.routes.push({ method, regex: new RegExp(`^${source}$`), names, handler, auth: opts.auth || 'user', pattern });
  }

  match(method, path) {
    let pathMatched = false;
    for (const route of this.routes) {
      const m = route.regex.exec(path);
      if (!m) continue;
      pathMatched = true;
      if (route.method !== method) continue;
      const params = {};
      route.names.forEach((name, i) => { params[name] = decodeURIComponent(m[i + 1]); });
      return { route, params };
    }
    return pathMatched ? { methodNotAllowed: true } : null;
  }
}

function readBody(req, limit = 25 * 1024 * 1024) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (chunk) => {
      size += chunk.length;
      if (size > limit) { reject(new HttpError(413, 'Body too large')); req.destroy(); return; }
      chunks.push(chunk);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// Splits a multipart/form-data body into fields and files (bytes kept in memory).
function parseMultipart(buffer, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType);
  if (!m) fail(400, 'Missing multipart boundary');
  const boundary = Buffer.from(`--${m[1] || m[2]}`);
  const fields = {};
  const files = {};
  let start = buffer.indexOf(boundary);
  while (start !== -1) {
    const next = buffer.indexOf(boundary, start + boundary.length);
    if (next === -1) break;
    const part = buffer.subarray(start + boundary.length + 2, next - 2); // skip CRLF after boundary and before next
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd !== -1) {
      const headers = part.subarray(0, headerEnd).toString('utf8');
      const data = part.subarray(headerEnd + 4);
      const name = /name="([^"]*)"/i.exec(headers)?.[1];
      const filename = /filename="([^"]*)"/i.exec(headers)?.[1];
      const type = /content-type:\s*([^\r\n]+)/i.exec(headers)?.[1]?.trim();
      if (name != null) {
        if (filename != null) files[name] = { filename, type: type || 'application/octet-stream', data: Buffer.from(data) };
        else fields[name] = data.toString('utf8');
      }
    }
    start = next;
  }
  return { fields, files };
}

async function parseRequestBody(req) {
  if (req.method === 'GET' || req.method === 'HEAD') return { body: {}, files: {} };
  const raw = await readBody(req);
  const type = req.headers['content-type'] || '';
  if (raw.length === 0) return { body: {}, files: {} };
  if (type.startsWith('multipart/form-data')) {
    const { fields, files } = parseMultipart(raw, type);
    return { body: fields, files };
  }
  try {
    return { body: JSON.parse(raw.toString('utf8')), files: {} };
  } catch {
    fail(400, 'Body is not valid JSON', 'INVALID_JSON');
  }
}

const REPLY = Symbol('reply');
// A handler returns plain data (sent as 200 JSON), reply(status, body) or raw(file).
const reply = (status, body, headers = {}) => ({ [REPLY]: 'json', status, body, headers });
const raw = (file) => ({ [REPLY]: 'raw', file });

function sendJson(res, status, body, headers = {}) {
  const text = body === undefined ? '' : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(text);
}

module.exports = { Router, HttpError, fail, normalisePath, parseRequestBody, sendJson, REPLY, reply, raw };
