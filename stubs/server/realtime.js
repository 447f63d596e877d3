// socket.io side: handshake checks (auth.token + query userId), the per-user socket
// registry, presence, session displacement/reclaim, and a small registry other
// modules use to add their own client events.
const { Server } = require('socket.io');
const { store, relatedUsers, now } = require('./store');
const { verifyAccess } = require('./auth');

const sockets = new Map();     // userId -> Set<socket>
const activeSid = new Map();   // userId -> sid of the session that owns the live connection
const appState = new Map();    // userId -> { in_foreground, heartbeat_at }
const handlers = new Map();    // event -> fn({ userId, sid, socket, user }, payload, ack)
const disconnectHooks = [];
let io = null;

function userSockets(userId) {
  return [...(sockets.get(userId) || [])];
}

const isOnline = (userId) => userSockets(userId).length > 0;

// Events go to the sockets of the session that currently owns the user's connection.
function emitToUser(userId, event, payload) {
  const owner = activeSid.get(userId);
  for (const s of userSockets(userId)) {
    if (!owner || s.data.sid === owner) s.emit(event, payload);
  }
}

function emitToUsers(userIds, event, payload) {
  for (const id of new Set(userIds)) emitToUser(id, event, payload);
}

function on(event, fn) { handlers.set(event, fn); }
function onDisconnect(fn) { disconnectHooks.push(fn); }

function displaceOthers(userId, sid) {
  activeSid.set(userId, sid);
  for (const s of userSockets(userId)) {
    if (s.data.sid !== sid) s.emit('session:displaced', { session_id: sid });
  }
}

// A session ended server-side (sign-out, refresh reuse): tell its sockets why, then drop them.
function endSessionSockets(sid, code) {
  for (const set of sockets.values()) {
    for (const s of [...set]) {
      if (s.data.sid === sid) {
        s.emit('session:invalidated', { code });
        s.disconnect(true);
      }
    }
  }
}

// Admin status change: tell every socket of the user, and drop them while restricted.
function applyAccountStatus(user) {
  const status = user.status || 'active';
  const change = { status: status.toUpperCase(), is_banned: status === 'banned' };
  for (const s of userSockets(user.id)) {
    s.emit('account:status_change', change);
    if (status === 'banned') s.emit('account:banned', { user_id: user.id });
    if (status !== 'active') {
      s.emit('session:invalidated', { code: status === 'banned' ? 'ACCOUNT_BANNED' : 'ACCOUNT_SUSPENDED' });
      s.disconnect(true);
    }
  }
}

function broadcastPresence(userId, status) {
  emitToUsers(relatedUsers(userId).filter(isOnline), 'user:status', { user_id: userId, status });
}

function attach(httpServer) {
  io = new Server(httpServer, { cors: { origin: true }, maxHttpBufferSize: 25 * 1024 * 1024 });

  io.use((socket, next) => {
    const token = socket.handshake.auth?.token;
    const result = verifyAccess(token);
    const refuse = (code, message) => {
      const err = new Error(message);
      err.data = { code };
      next(err);
    };
    if (!result.user) return refuse(result.code, result.error);
    const queried = socket.handshake.query?.userId;
    if (queried && queried !== result.user.id) return refuse('UNAUTHORIZED', 'userId does not match the token');
    socket.data = { userId: result.user.id, sid: result.session.sid };
    return next();
  });

  io.on('connection', (socket) => {
    const { userId, sid } = socket.data;
    const wasOnline = isOnline(userId);
    if (!sockets.has(userId)) sockets.set(userId, new Set());
    sockets.get(userId).add(socket);
    if (activeSid.get(userId) !== sid) displaceOthers(userId, sid);
    if (!wasOnline) broadcastPresence(userId, 'online');
    // Current presence of everyone this user is connected with.
    for (const other of relatedUsers(userId)) {
      socket.emit('user:status', { user_id: other, status: isOnline(other) ? 'online' : 'offline' });
    }

    socket.on('session:reclaim', () => displaceOthers(userId, sid));
    socket.on('presence:heartbeat', () => {
      appState.set(userId, { ...(appState.get(userId) || {}), heartbeat_at: now() });
    });
    socket.on('app:state', (payload) => {
      appState.set(userId, { ...(appState.get(userId) || {}), in_foreground: Boolean(payload?.in_foreground), heartbeat_at: now() });
    });

    for (const [event, fn] of handlers) {
      socket.on(event, (...args) => {
        const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
        const user = store.users.get(userId);
        const session = store.sessions.get(sid);
        // A socket whose session ended or whose account was restricted is not served.
        if (!user || !session || session.revokedAt || (user.status && user.status !== 'active')) {
          socket.emit('session:invalidated', { code: 'SESSION_REVOKED' });
          socket.disconnect(true);
          return;
        }
        try {
          fn({ userId, sid, socket, user }, args[0] ?? {}, ack);
        } catch (error) {
          console.error(`socket ${event} failed:`, error);
          if (ack) ack({ error: 'internal_error' });
        }
      });
    }

    socket.on('disconnect', () => {
      sockets.get(userId)?.delete(socket);
      // With the owning session gone, the remaining sockets get the user's events again.
      if (!userSockets(userId).some((s) => s.data.sid === activeSid.get(userId))) activeSid.delete(userId);
      if (!isOnline(userId)) {
        sockets.delete(userId);
        broadcastPresence(userId, 'offline');
        for (const hook of disconnectHooks) hook(userId);
      }
    });
  });
  return io;
}

module.exports = {
  attach, on, onDisconnect, emitToUser, emitToUsers, isOnline, userSockets,
  endSessionSockets, applyAccountStatus, appState,
};
