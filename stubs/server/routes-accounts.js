// Accounts and sessions, profiles, uploads, public keys, push tokens, admin tools,
// the system notice and stories.
const crypto = require('node:crypto');
const {
  store, newId, now, iso, userDto, userProfileDto, findUserByEmail, related, relatedUsers,
  isGuardianOf,
} = require('./store');
const auth = require('./auth');
const rt = require('./realtime');
const { fail, HttpError, reply } = require('./http');

const OK = { ok: true };

function authResponse(user, session, message) {
  const { token, expiresIn } = auth.issueAccess(session);
  return {
    token,
    user_id: user.id,
    username: user.username,
    role: user.role,
    message,
    onboarding_complete: user.onboarding_complete === true,
    ...(session.renewable ? { refreshToken: session.refreshToken } : {}),
    expiresIn,
    sessionId: session.sid,
    generation: session.generation,
  };
}

function requireText(value, name) {
  if (typeof value !== 'string' || value.trim() === '') fail(400, `${name} is required`, 'VALIDATION_ERROR');
  return value.trim();
}

function storeUpload(file, baseUrl) {
  const id = newId();
  store.uploads.set(id, { type: file.type, data: file.data });
  return `${baseUrl}/uploads/${id}`;
}

// Only the user, or an admin, edits a profile.
function ownProfile(ctx) {
  if (ctx.params.id !== ctx.user.id && ctx.user.role !== 'admin') fail(403, 'Not your profile', 'FORBIDDEN');
  const user = store.users.get(ctx.params.id);
  if (!user) fail(404, 'User not found', 'NOT_FOUND');
  return user;
}

function register(router, opts) {
  // ── Sign-up, sign-in, renewal, sign-out ────────────────────────────────
  router.add('POST', 'api/auth/register', ({ body }) => {
    const email = requireText(body.email, 'email').toLowerCase();
    const password = requireText(body.password, 'password');
    const username = requireText(body.username, 'username');
    if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail(400, 'email is not valid', 'VALIDATION_ERROR');
    if (findUserByEmail(email)) fail(409, 'Email already registered', 'EMAIL_TAKEN');
    const { salt, hash } = auth.hashPassword(password);
    const user = {
      id: newId(), email, username, salt, hash,
      // The sign-up form has no role; admins come only from the --admin start option.
      role: opts.admins.has(email) ? 'admin' : 'parent',
      status: 'active', is_muted: false, created_at: iso(), meta: {},
    };
    store.users.set(user.id, user);
    const session = auth.createSession(user, body);
    return reply(201, authResponse(user, session, 'Registered'));
  }, { auth: 'none' });

  router.add('POST', 'api/auth/login', ({ body }) => {
    const user = findUserByEmail(body.email);
    if (!user || typeof body.password !== 'string' || !auth.checkPassword(user, body.password)) {
      fail(401, 'Invalid email or password', 'INVALID_CREDENTIALS');
    }
    const restriction = auth.restrictionOf(user);
    if (restriction) fail(restriction.status, restriction.error, restriction.code);
    const session = auth.createSession(user, body);
    return authResponse(user, session, 'Logged in');
  }, { auth: 'none' });

  router.add('POST', 'api/auth/refresh', ({ body }) => {
    const retry = (status, error, code) => {
      const e = new HttpError(status, error, code);
      e.headers['Retry-After'] = '30';
      throw e;
    };
    if (typeof body.refreshToken !== 'string' || !body.refreshToken) retry(400, 'refreshToken is required', 'MISSING_REFRESH_TOKEN');
    const found = auth.findSessionByRefresh(body.refreshToken);
    if (!found) fail(401, 'Unknown refresh token', 'INVALID_REFRESH_TOKEN');
    const { session, reused } = found;
    if (reused) {
      // A rotated-out refresh token came back: the login is treated as stolen and ended.
      auth.revokeSession(session, 'REFRESH_REUSE_DETECTED');
      rt.endSessionSockets(session.sid, 'SESSION_REVOKED');
      fail(401, 'Refresh token reuse detected', 'REFRESH_REUSE_DETECTED');
    }
    if (session.revokedAt) fail(401, 'Session revoked', 'SESSION_REVOKED');
    if (session.expiresAt <= now()) fail(401, 'Session expired', 'SESSION_EXPIRED');
    if (session.deviceId) {
      if (!body.deviceId) retry(400, 'deviceId is required', 'DEVICE_ID_REQUIRED');
      if (body.deviceId !== session.deviceId) {
        auth.revokeSession(session, 'TOKEN_THEFT_DETECTED');
        rt.endSessionSockets(session.sid, 'SESSION_REVOKED');
        fail(401, 'Refresh token presented from another device', 'TOKEN_THEFT_DETECTED');
      }
    }
    const user = store.users.get(session.userId);
    if (!user) fail(401, 'Account not found', 'SESSION_REVOKED');
    const restriction = auth.restrictionOf(user);
    if (restriction) fail(restriction.status, restriction.error, restriction.code);
    session.usedRefreshTokens.add(session.refreshToken);
    session.refreshToken = crypto.randomBytes(32).toString('base64url');
    session.generation += 1;
    const { token, expiresIn } = auth.issueAccess(session);
    return { token, refreshToken: session.refreshToken, generation: session.generation, sessionId: session.sid, expiresIn };
  }, { auth: 'none' });

  // Authorised by the bearer, or by the refresh token alone (guardian recovery signs out that way).
  router.add('POST', 'api/auth/logout', ({ req, body }) => {
    let session = null;
    const checked = auth.verifyAccess(auth.bearerOf(req));
    if (checked.session) session = checked.session;
    else if (typeof body.refreshToken === 'string') session = auth.findSessionByRefresh(body.refreshToken)?.session || null;
    if (!session) fail(401, 'No session to end', 'UNAUTHORIZED');
    auth.revokeSession(session, 'SESSION_REVOKED');
    rt.endSessionSockets(session.sid, 'SESSION_REVOKED');
    return OK;
  }, { auth: 'none' });

  // ── Users and profiles ─────────────────────────────────────────────────
  router.add('GET', 'api/users', ({ user, query }) => {
    const q = String(query.q || '').trim().toLowerCase();
    if (!q) return [];
    return [...store.users.values()]
      .filter((u) => u.id !== user.id && (u.username.toLowerCase().includes(q) || u.email.toLowerCase().includes(q)))
      .slice(0, 50)
      .map((u) => userDto(u, user.id));
  });

  router.add('GET', 'api/users/:id', ({ user, params }) => {
    const target = store.users.get(params.id);
    if (!target) fail(404, 'User not found', 'NOT_FOUND');
    return userProfileDto(target, user.id);
  });

  const PROFILE_FIELDS = ['username', 'phone_number', 'address', 'pin', 'location', 'birthday', 'gender', 'bio', 'profile_picture_url'];

  function applyProfile(target, body) {
    for (const [key, value] of Object.entries(body || {})) {
      if (['currentPassword', 'newPassword', 'email', 'id', 'role'].includes(key)) continue;
      if (PROFILE_FIELDS.includes(key)) target[key] = value;
      else if (key === 'onboarding_complete') target.onboarding_complete = String(value) === 'true';
      else target.meta[key] = value;
    }
  }

  router.add('PUT', 'api/profile', ({ user, body }) => {
    if (body.newPassword) {
      if (!body.currentPassword || !auth.checkPassword(user, body.currentPassword)) fail(403, 'Current password is wrong', 'INVALID_CREDENTIALS');
      Object.assign(user, auth.hashPassword(body.newPassword));
    }
    if (body.email && body.email.toLowerCase() !== user.email) {
      const taken = findUserByEmail(body.email);
      if (taken && taken.id !== user.id) fail(409, 'Email already registered', 'EMAIL_TAKEN');
      user.email = body.email.trim().toLowerCase();
    }
    if (body.username !== undefined && String(body.username).trim() === '') fail(400, 'username is required', 'VALIDATION_ERROR');
    applyProfile(user, body);
    return { success: true, user: userProfileDto(user, user.id) };
  });

  router.add('PUT', 'api/users/:id/profile', (ctx) => {
    const target = ownProfile(ctx);
    applyProfile(target, ctx.body);
    return userProfileDto(target, ctx.user.id);
  });

  router.add('POST', 'api/users/:id/profile-picture', (ctx) => {
    const target = ownProfile(ctx);
    const file = ctx.files.file;
    if (!file) fail(400, 'file part is required', 'VALIDATION_ERROR');
    target.profile_picture_url = storeUpload(file, ctx.baseUrl);
    return { url: target.profile_picture_url };
  });

  // Where the app's Firebase Storage stand-in (stubs/firebase-storage) keeps story media.
  router.add('POST', 'api/uploads', (ctx) => {
    const file = ctx.files.file;
    if (!file) fail(400, 'file part is required', 'VALIDATION_ERROR');
    return reply(201, { url: storeUpload(file, ctx.baseUrl) });
  }, { auth: 'none' });

  router.add('POST', 'api/profile/image', (ctx) => {
    const file = ctx.files.file;
    if (!file) fail(400, 'file part is required', 'VALIDATION_ERROR');
    ctx.user.profile_picture_url = storeUpload(file, ctx.baseUrl);
    return { ok: true, url: ctx.user.profile_picture_url };
  });

  router.add('PUT', 'api/users/:id/permissions', ({ user, params, body }) => {
    const target = store.users.get(params.id);
    if (!target || !related(user.id, target.id)) fail(404, 'Contact not found', 'NOT_FOUND');
    const relationType = requireText(body.relation_type, 'relation_type');
    // can_monitor is a label here: monitoring itself comes only from a confirmed family link.
    if (body.can_monitor === true && !isGuardianOf(user.id, target.id)) fail(403, 'Monitoring needs a confirmed family link', 'FAMILY_LINK_REQUIRED');
    store.relationLabels.set(`${user.id}|${target.id}`, { relation_type: relationType, can_monitor: body.can_monitor === true });
    return { relation_type: relationType, can_monitor: body.can_monitor === true };
  });

  router.add('GET', 'api/users/:id/public-key', ({ params }) => {
    const target = store.users.get(params.id);
    if (!target) fail(404, 'User not found', 'NOT_FOUND');
    if (!target.public_key) fail(404, 'No public key published', 'PUBLIC_KEY_NOT_FOUND');
    return { publicKey: target.public_key };
  });

  router.add('PUT', 'api/users/:id/public-key', (ctx) => {
    if (ctx.params.id !== ctx.user.id) fail(403, 'Not your key', 'FORBIDDEN');
    const key = ctx.body.publicKey ?? ctx.body.public_key;
    ctx.user.public_key = requireText(key, 'publicKey');
    return OK;
  });

  // ── Push tokens (stored only; the stand-in sends no pushes) ─────────────
  router.add('PUT', 'api/fcm-token', ({ user, body }) => {
    const token = requireText(body.fcm_token, 'fcm_token');
    const sequence = Number(body.sequence ?? 0);
    for (const other of store.users.values()) {
      if (other.fcm?.token === token) {
        if (other.fcm.sequence > sequence) {
          fail(409, 'A newer registration exists', 'PUSH_TOKEN_SUPERSEDED', { sequence: other.fcm.sequence });
        }
        if (other.id !== user.id) other.fcm = null;
      }
    }
    user.fcm = { token, sequence, updated_at: now() };
    return OK;
  });

  router.add('DELETE', 'api/fcm-token', ({ user, body }) => {
    const token = requireText(body.fcm_token, 'fcm_token');
    const sequence = Number(body.sequence ?? 0);
    if (user.fcm?.token === token) {
      if (user.fcm.sequence > sequence) fail(409, 'A newer registration exists', 'PUSH_TOKEN_SUPERSEDED', { sequence: user.fcm.sequence });
      user.fcm = null;
    }
    return OK;
  });

  // ── System notice and stories ──────────────────────────────────────────
  router.add('GET', 'api/notice', () => store.notice || { message: '', timestamp: null });

  function setNotice(message) {
    store.notice = { message: String(message || ''), timestamp: now() };
    rt.emitToUsers([...store.users.keys()], 'notice:update', store.notice);
  }

  router.add('POST', 'api/notice', ({ body }) => {
    if (typeof body.message !== 'string') fail(400, 'message is required', 'VALIDATION_ERROR');
    setNotice(body.message);
    return OK;
  }, { auth: 'admin' });

  const storyGroup = (owner, stories) => ({
    user_id: owner.id,
    username: owner.username,
    profile_pic_url: owner.profile_picture_url ?? null,
    stories,
  });

  router.add('GET', 'api/stories', ({ user }) => {
    const cutoff = now() - 24 * 3600 * 1000;
    const visible = new Set([user.id, ...relatedUsers(user.id)]);
    const byUser = new Map();
    for (const s of store.stories) {
      if (s.created_ms < cutoff || !visible.has(s.user_id)) continue;
      if (!byUser.has(s.user_id)) byUser.set(s.user_id, []);
      const { created_ms, ...wire } = s;
      byUser.get(s.user_id).push(wire);
    }
    return [...byUser].map(([id, stories]) => storyGroup(store.users.get(id), stories));
  });

  router.add('POST', 'api/stories', ({ user, body }) => {
    const story = {
      id: newId(),
      user_id: user.id,
      media_url: requireText(body.media_url, 'media_url'),
      caption: body.caption ?? null,
      latitude: body.latitude ?? null,
      longitude: body.longitude ?? null,
      battery_level: body.battery_level ?? null,
      display_duration: body.display_duration ?? null,
      created_at: iso(),
      created_ms: now(),
    };
    store.stories.push(story);
    const mine = store.stories.filter((s) => s.user_id === user.id && s.created_ms >= now() - 24 * 3600 * 1000)
      .map(({ created_ms, ...wire }) => wire);
    return reply(201, storyGroup(user, mine));
  });

  // ── Admin ──────────────────────────────────────────────────────────────
  router.add('GET', 'api/admin/users', () => [...store.users.values()].map((u) => ({
    id: u.id, username: u.username, email: u.email, role: u.role, fcm_token: u.fcm?.token ?? null,
    status: u.status || 'active', is_muted: Boolean(u.is_muted),
  })), { auth: 'admin' });

  function recordAlert(kind, user, body, fields) {
    for (const f of fields) requireText(body[f], f);
    store.adminAlerts.push({ id: newId(), kind, by: user.id, ...Object.fromEntries(fields.map((f) => [f, body[f]])), at: now() });
    return OK;
  }

  router.add('POST', 'api/admin/alerts', ({ user, body }) => recordAlert('alert', user, body, ['title', 'message']), { auth: 'admin' });
  router.add('POST', 'api/admin/global-alert', ({ user, body }) => recordAlert('global', user, body, ['title', 'message']), { auth: 'admin' });
  router.add('POST', 'api/admin/broadcast', ({ user, body }) => recordAlert('broadcast', user, body, ['message']), { auth: 'admin' });
  router.add('POST', 'api/admin/system-notice', ({ body }) => { setNotice(requireText(body.message, 'message')); return OK; }, { auth: 'admin' });
  router.add('POST', 'api/admin/system-banner', ({ body }) => { setNotice(requireText(body.message, 'message')); return OK; }, { auth: 'admin' });

  router.add('PUT', 'api/users/:id/mute', ({ params, body }) => {
    const target = store.users.get(params.id);
    if (!target) fail(404, 'User not found', 'NOT_FOUND');
    target.is_muted = body.mute === true;
    return { id: target.id, is_muted: target.is_muted };
  }, { auth: 'admin' });

  // The admin profile sheet's ban switch; the user's phones are told at once.
  router.add('PUT', 'api/users/:id/ban', ({ params, body }) => {
    const target = store.users.get(params.id);
    if (!target) fail(404, 'User not found', 'NOT_FOUND');
    target.status = body.ban === true ? 'banned' : 'active';
    rt.applyAccountStatus(target);
    return { id: target.id, is_banned: target.status === 'banned' };
  }, { auth: 'admin' });

  // Not called by the app: the alerts admins sent, for tests to read back.
  router.add('GET', 'api/admin/alerts', () => store.adminAlerts, { auth: 'admin' });

  // Not called by the app: the admin switch tests use to ban, suspend or restore an account.
  router.add('PUT', 'api/admin/users/:id/status', ({ params, body }) => {
    const target = store.users.get(params.id);
    if (!target) fail(404, 'User not found', 'NOT_FOUND');
    if (!['active', 'banned', 'suspended'].includes(body.status)) fail(400, 'status must be active, banned or suspended', 'VALIDATION_ERROR');
    target.status = body.status;
    rt.applyAccountStatus(target);
    return { id: target.id, status: target.status, is_banned: target.status === 'banned' };
  }, { auth: 'admin' });
}

module.exports = { register, OK, requireText, storeUpload };
