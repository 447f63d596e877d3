// Passwords, JWT-shaped access tokens (HMAC-SHA256) and the live session table.
// A token is accepted only while its session is live, so sign-out, reuse detection
// and admin action take effect at once.
const crypto = require('node:crypto');
const { store, now } = require('./store');
const { HttpError } = require('./http');

const config = {
  secret: crypto.randomBytes(32),
  accessTtlSeconds: 900,            // renewable sessions
  legacyTtlSeconds: 7 * 24 * 3600,  // logins that did not ask for refresh support
  refreshTtlSeconds: 30 * 24 * 3600,
};

const b64url = (input) => Buffer.from(input).toString('base64url');

function hashPassword(password, salt = crypto.randomBytes(16).toString('hex')) {
  const hash = crypto.scryptSync(String(password), salt, 32).toString('hex');
  return { salt, hash };
}

function checkPassword(user, password) {
  const { hash } = hashPassword(password, user.salt);
  return crypto.timingSafeEqual(Buffer.from(hash, 'hex'), Buffer.from(user.hash, 'hex'));
}

function sign(payload) {
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify(payload));
  const sig = crypto.createHmac('sha256', config.secret).update(`${head}.${body}`).digest('base64url');
  return `${head}.${body}.${sig}`;
}

function decode(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return null;
  const expected = crypto.createHmac('sha256', config.secret).update(`${parts[0]}.${parts[1]}`).digest('base64url');
  const a = Buffer.from(parts[2]);
  const b = Buffer.from(expected);
  if (a.length !== b.length || !crypto.timingSafeEqual(a, b)) return null;
  try { return JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); } catch { return null; }
}

function issueAccess(session) {
  const user = store.users.get(session.userId);
  const ttl = session.renewable ? config.accessTtlSeconds : config.legacyTtlSeconds;
  const iat = Math.floor(now() / 1000);
  const exp = iat + ttl;
  session.accessExp = exp;
  return {
    token: sign({ id: user.id, sub: user.id, sid: session.sid, generation: session.generation, role: user.role, iat, exp }),
    expiresIn: ttl,
  };
}

function createSession(user, request) {
  const session = {
    sid: crypto.randomUUID(),
    userId: user.id,
    deviceId: request.device_id || null,
    deviceName: request.device_name || null,
    platform: request.platform || null,
    renewable: request.support_refresh === true,
    refreshToken: null,
    usedRefreshTokens: new Set(),
    generation: 1,
    createdAt: now(),
    expiresAt: now() + config.refreshTtlSeconds * 1000,
    revokedAt: null,
    revokeCode: null,
  };
  if (session.renewable) session.refreshToken = crypto.randomBytes(32).toString('base64url');
  store.sessions.set(session.sid, session);
  return session;
}

function findSessionByRefresh(refreshToken) {
  for (const s of store.sessions.values()) if (s.refreshToken === refreshToken) return { session: s, reused: false };
  for (const s of store.sessions.values()) if (s.usedRefreshTokens.has(refreshToken)) return { session: s, reused: true };
  return null;
}

// Checks a bare access token. Returns { user, session, claims } or { status, code, error }.
function verifyAccess(token) {
  if (!token) return { status: 401, code: 'UNAUTHORIZED', error: 'Missing bearer token' };
  const claims = decode(token);
  if (!claims || !claims.sid || !claims.id) return { status: 401, code: 'INVALID_TOKEN', error: 'Invalid token' };
  const session = store.sessions.get(claims.sid);
  if (!session || session.userId !== claims.id) return { status: 401, code: 'SESSION_REVOKED', error: 'Session not found' };
  if (session.revokedAt) return { status: 401, code: 'SESSION_REVOKED', error: 'Session revoked' };
  if (session.expiresAt <= now()) return { status: 401, code: 'SESSION_EXPIRED', error: 'Session expired' };
  if (claims.exp * 1000 <= now()) return { status: 401, code: 'EXPIRED_TOKEN', error: 'Token expired' };
  const user = store.users.get(claims.id);
  if (!user) return { status: 401, code: 'ACCOUNT_NOT_FOUND', error: 'Account not found' };
  const restriction = restrictionOf(user);
  if (restriction) return restriction;
  return { user, session, claims, token };
}

function restrictionOf(user) {
  if (user.status === 'banned') return { status: 403, code: 'ACCOUNT_BANNED', error: 'Account banned' };
  if (user.status === 'suspended') return { status: 403, code: 'ACCOUNT_SUSPENDED', error: 'Account suspended' };
  return null;
}

function bearerOf(req) {
  const header = req.headers.authorization || '';
  const value = header.replace(/^Bearer\s+/i, '').trim();
  return value || null;
}

function authenticate(req) {
  const result = verifyAccess(bearerOf(req));
  if (!result.user) throw new HttpError(result.status, result.error, result.code);
  return result;
}

function revokeSession(session, code) {
  if (session.revokedAt) return;
  session.revokedAt = now();
  session.revokeCode = code;
}

module.exports = {
  config, hashPassword, checkPassword, sign, decode, issueAccess, createSession,
  findSessionByRefresh, verifyAccess, restrictionOf, bearerOf, authenticate, revokeSession,
};
