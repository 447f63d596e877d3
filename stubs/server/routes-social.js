// Friends and friend requests, 1:1 and group chat (REST history plus the socket
// relays for messages, receipts and typing), attachments, and group walkie-talkie audio.
const {
  store, newId, now, iso, asIso, userDto, related, relatedUsers, isFriend, addFriendship,
} = require('./store');
const rt = require('./realtime');
const { fail, reply, raw } = require('./http');
const { OK, requireText } = require('./routes-accounts');

const member = (group, userId) => group?.members.has(userId);

function groupFor(ctx) {
  const group = store.groups.get(ctx.params.id);
  if (!group || !member(group, ctx.user.id)) fail(404, 'Group not found', 'NOT_FOUND');
  return group;
}

const isGroupAdmin = (group, userId) => group.created_by === userId || group.members.get(userId)?.role === 'admin';

const groupDto = (group, userId) => ({
  id: group.id, name: group.name, created_by: group.created_by, joined_at: group.members.get(userId)?.joined_at ?? null,
});

const groupSignal = (group) => ({ id: group.id, group_id: group.id, name: group.name, created_by: group.created_by });

function messageDto(m) {
  return {
    id: m.id, sender_id: m.sender_id, receiver_id: m.receiver_id, content: m.content, created_at: m.created_at,
    local_id: m.local_id, status: m.status, type: m.type ?? null, sos_event_id: m.sos_event_id ?? null,
  };
}

// Stores a 1:1 message and hands it to the recipient's live sockets.
function deliverDirect(sender, recipientId, fields) {
  const message = {
    id: newId(),
    local_id: fields.local_id ?? null,
    sender_id: sender.id,
    receiver_id: recipientId,
    content: fields.content,
    created_at: fields.created_at ?? iso(),
    created_ms: now(),
    status: 'sent',
    type: fields.type ?? null,
    sos_event_id: fields.sos_event_id ?? null,
  };
  store.messages.push(message);
  rt.emitToUser(recipientId, 'message:new', {
    ...messageDto(message), message_id: message.id, recipient_id: recipientId, sender_username: sender.username,
  });
  return message;
}

function register(router) {
  // ── Friends ────────────────────────────────────────────────────────────
  router.add('GET', 'api/friends', ({ user }) => relatedUsers(user.id).map((id) => userDto(store.users.get(id), user.id)));

  router.add('GET', 'api/friends/requests', ({ user }) => store.friendRequests
    .filter((r) => r.receiver_id === user.id && store.users.has(r.sender_id))
    .map((r) => {
      const sender = store.users.get(r.sender_id);
      return { request_id: r.request_id, sender_id: sender.id, username: sender.username, email: sender.email };
    }));

  router.add('POST', 'api/friends/requests', ({ user, body }) => {
    const receiverId = requireText(body.receiverId, 'receiverId');
    if (receiverId === user.id) fail(400, 'You cannot add yourself', 'VALIDATION_ERROR');
    if (!store.users.has(receiverId)) fail(404, 'User not found', 'NOT_FOUND');
    if (isFriend(user.id, receiverId)) fail(409, 'Already friends', 'ALREADY_FRIENDS');
    const reverse = store.friendRequests.find((r) => r.sender_id === receiverId && r.receiver_id === user.id);
    if (reverse) {
      // Both asked: that is a friendship.
      store.friendRequests.splice(store.friendRequests.indexOf(reverse), 1);
      addFriendship(user.id, receiverId);
      rt.emitToUsers([user.id, receiverId], 'friend_updated', { user_id: user.id, friend_id: receiverId });
      return OK;
    }
    if (store.friendRequests.some((r) => r.sender_id === user.id && r.receiver_id === receiverId)) {
      fail(409, 'Request already sent', 'REQUEST_EXISTS');
    }
    const request = { request_id: store.nextFriendRequestId++, sender_id: user.id, receiver_id: receiverId, created_at: iso() };
    store.friendRequests.push(request);
    rt.emitToUser(receiverId, 'friend_updated', { user_id: user.id, request_id: request.request_id });
    return reply(201, OK);
  });

  router.add('POST', 'api/friends/requests/accept', ({ user, body }) => {
    const senderId = requireText(body.senderId, 'senderId');
    const request = store.friendRequests.find((r) => r.sender_id === senderId && r.receiver_id === user.id);
    if (!request) fail(404, 'No request from that user', 'NOT_FOUND');
    store.friendRequests = store.friendRequests.filter((r) => !(
      (r.sender_id === senderId && r.receiver_id === user.id) || (r.sender_id === user.id && r.receiver_id === senderId)));
    addFriendship(user.id, senderId);
    rt.emitToUsers([user.id, senderId], 'friend_updated', { user_id: user.id, friend_id: senderId });
    return OK;
  });

  // ── 1:1 chats ──────────────────────────────────────────────────────────
  router.add('GET', 'api/chats', ({ user }) => {
    const latest = new Map();
    for (const m of store.messages) {
      if (m.sender_id !== user.id && m.receiver_id !== user.id) continue;
      const other = m.sender_id === user.id ? m.receiver_id : m.sender_id;
      const seen = latest.get(other);
      if (!seen || seen.created_ms <= m.created_ms) latest.set(other, m);
    }
    return [...latest.values()].sort((a, b) => b.created_ms - a.created_ms)
      .map((m) => ({ user1_id: m.sender_id, user2_id: m.receiver_id, last_message: m.content }));
  });

  router.add('GET', 'api/chats/:id/messages', ({ user, params, query }) => {
    const between = store.messages
      .filter((m) => (m.sender_id === user.id && m.receiver_id === params.id) || (m.sender_id === params.id && m.receiver_id === user.id))
      .sort((a, b) => b.created_ms - a.created_ms);
    const limit = query.limit !== undefined ? Math.max(0, parseInt(query.limit, 10) || 0) : 100;
    const offset = query.offset !== undefined ? Math.max(0, parseInt(query.offset, 10) || 0) : 0;
    return between.slice(offset, offset + limit).reverse().map(messageDto);
  });

  router.add('POST', 'api/chats/attachments', ({ user, files }) => {
    const file = files.file;
    if (!file) fail(400, 'file part is required', 'VALIDATION_ERROR');
    const id = newId();
    store.uploads.set(id, { type: file.type, data: file.data, owner: user.id });
    return reply(201, { url: `/api/chats/attachments/${id}` });
  });

  // The bytes are end-to-end encrypted and the id is unguessable; the app fetches it without a bearer.
  router.add('GET', 'api/chats/attachments/:id', ({ params }) => {
    const file = store.uploads.get(params.id);
    if (!file) fail(404, 'Attachment not found', 'NOT_FOUND');
    return raw(file);
  }, { auth: 'none' });

  rt.on('message:send', ({ user, socket }, payload, ack) => {
    const localId = payload.local_id ?? null;
    const answer = (event, body) => { socket.emit(event, body); if (ack) ack(body); };
    const recipientId = payload.recipient_id;
    if (!recipientId || !store.users.has(recipientId) || recipientId === user.id) {
      return answer('message:error', { local_id: localId, error: 'unknown_recipient', status: 'rejected' });
    }
    if (!related(user.id, recipientId)) return answer('message:error', { local_id: localId, error: 'not_connected', status: 'rejected' });
    if (user.is_muted) return answer('message:error', { local_id: localId, error: 'muted', status: 'rejected' });
    if (typeof payload.content !== 'string' || payload.content === '') {
      return answer('message:error', { local_id: localId, error: 'empty_content', status: 'rejected' });
    }
    const existing = localId && store.messages.find((m) => m.sender_id === user.id && m.local_id === localId);
    const message = existing || deliverDirect(user, recipientId, {
      local_id: localId,
      content: payload.content,
      created_at: asIso(payload.created_at),
    });
    return answer('message:saved', {
      local_id: message.local_id, id: message.id, server_id: message.id, message_id: message.id,
      recipient_id: recipientId, status: 'sent', created_at: message.created_at, success: true,
    });
  });

  rt.on('message:delivered', ({ user }, payload) => {
    const message = store.messages.find((m) => m.id === payload.message_id && m.receiver_id === user.id);
    if (!message) return;
    if (message.status === 'sent') message.status = 'delivered';
    rt.emitToUser(message.sender_id, 'message:status', {
      recipient_id: user.id, status: 'delivered', message_id: message.local_id || message.id,
    });
  });

  rt.on('messages:read', ({ user }, payload) => {
    const ids = Array.isArray(payload.message_ids) ? payload.message_ids : [];
    for (const id of ids.slice(0, 500)) {
      const message = store.messages.find((m) => m.sender_id === payload.sender_id && m.receiver_id === user.id
        && (m.local_id === id || m.id === id));
      if (!message) continue;
      message.status = 'read';
      rt.emitToUser(message.sender_id, 'message:status', {
        recipient_id: user.id, status: 'read', message_id: message.local_id || message.id,
      });
    }
  });

  for (const event of ['typing:start', 'typing:stop']) {
    rt.on(event, ({ user }, payload) => {
      if (!payload.recipient_id || !related(user.id, payload.recipient_id)) return;
      rt.emitToUser(payload.recipient_id, event, { sender_id: user.id, user_id: user.id, username: user.username, recipient_id: payload.recipient_id });
    });
  }

  // ── Groups ─────────────────────────────────────────────────────────────
  router.add('GET', 'api/groups', ({ user }) => [...store.groups.values()]
    .filter((g) => member(g, user.id)).map((g) => groupDto(g, user.id)));

  router.add('POST', 'api/groups', ({ user, body }) => {
    const name = requireText(body.name, 'name');
    const memberIds = Array.isArray(body.memberIds) ? body.memberIds : [];
    for (const id of memberIds) {
      if (id !== user.id && !related(user.id, id)) fail(403, 'Members must be your contacts', 'NOT_CONNECTED');
    }
    const group = { id: newId(), name, created_by: user.id, created_at: iso(), members: new Map() };
    group.members.set(user.id, { role: 'admin', joined_at: iso() });
    for (const id of memberIds) if (!group.members.has(id)) group.members.set(id, { role: 'member', joined_at: iso() });
    store.groups.set(group.id, group);
    rt.emitToUsers([...group.members.keys()], 'group:added', groupSignal(group));
    return reply(201, groupDto(group, user.id));
  });

  router.add('DELETE', 'api/groups/:id', (ctx) => {
    const group = groupFor(ctx);
    if (!isGroupAdmin(group, ctx.user.id)) fail(403, 'Only a group admin can delete the group', 'FORBIDDEN');
    store.groups.delete(group.id);
    rt.emitToUsers([...group.members.keys()], 'group:deleted', groupSignal(group));
    return OK;
  });

  router.add('GET', 'api/groups/:id/members', (ctx) => {
    const group = groupFor(ctx);
    return [...group.members].filter(([id]) => store.users.has(id)).map(([id, m]) => {
      const u = store.users.get(id);
      return { id, username: u.username, email: u.email, joined_at: m.joined_at, role: m.role };
    });
  });

  router.add('POST', 'api/groups/:id/members', (ctx) => {
    const group = groupFor(ctx);
    if (!isGroupAdmin(group, ctx.user.id)) fail(403, 'Only a group admin can add members', 'FORBIDDEN');
    const id = requireText(ctx.body.userIdToAdd, 'userIdToAdd');
    if (!related(ctx.user.id, id)) fail(403, 'Members must be your contacts', 'NOT_CONNECTED');
    if (group.members.has(id)) fail(409, 'Already a member', 'ALREADY_MEMBER');
    group.members.set(id, { role: 'member', joined_at: iso() });
    rt.emitToUser(id, 'group:added', groupSignal(group));
    return OK;
  });

  router.add('DELETE', 'api/groups/:id/members/:member', (ctx) => {
    const group = groupFor(ctx);
    const target = ctx.params.member;
    if (target !== ctx.user.id && !isGroupAdmin(group, ctx.user.id)) fail(403, 'Only a group admin can remove members', 'FORBIDDEN');
    if (!group.members.has(target)) fail(404, 'Not a member', 'NOT_FOUND');
    group.members.delete(target);
    rt.emitToUser(target, 'group:removed', groupSignal(group));
    return OK;
  });

  router.add('PUT', 'api/groups/:id/members/:member/role', (ctx) => {
    const group = groupFor(ctx);
    if (!isGroupAdmin(group, ctx.user.id)) fail(403, 'Only a group admin can change roles', 'FORBIDDEN');
    const entry = group.members.get(ctx.params.member);
    if (!entry) fail(404, 'Not a member', 'NOT_FOUND');
    if (!['admin', 'member'].includes(ctx.body.role)) fail(400, 'role must be admin or member', 'VALIDATION_ERROR');
    entry.role = ctx.body.role;
    return OK;
  });

  router.add('GET', 'api/groups/:id/messages', (ctx) => {
    const group = groupFor(ctx);
    return store.groupMessages.filter((m) => m.group_id === group.id).map((m) => ({
      id: m.id, sender_id: m.sender_id, content: m.content, created_at: m.created_at,
      sender_username: store.users.get(m.sender_id)?.username ?? null, local_id: m.local_id,
    }));
  });

  rt.on('group_message:send', ({ user, socket }, payload, ack) => {
    const localId = payload.local_id ?? null;
    const answer = (event, body) => { socket.emit(event, body); if (ack) ack(body); };
    const group = store.groups.get(payload.group_id);
    if (!member(group, user.id)) return answer('message:error', { local_id: localId, error: 'not_a_member', status: 'rejected' });
    if (user.is_muted) return answer('message:error', { local_id: localId, error: 'muted', status: 'rejected' });
    if (typeof payload.content !== 'string' || payload.content === '') {
      return answer('message:error', { local_id: localId, error: 'empty_content', status: 'rejected' });
    }
    let message = localId && store.groupMessages.find((m) => m.sender_id === user.id && m.local_id === localId);
    if (!message) {
      message = {
        id: newId(), local_id: localId, group_id: group.id, sender_id: user.id, content: payload.content,
        created_at: asIso(payload.created_at),
      };
      store.groupMessages.push(message);
      const others = [...group.members.keys()].filter((id) => id !== user.id);
      rt.emitToUsers(others, 'group_message:new', {
        id: message.id, message_id: message.id, local_id: message.local_id, sender_id: user.id, group_id: group.id,
        group_name: group.name, content: message.content, created_at: message.created_at, sender_username: user.username,
      });
    }
    return answer('message:saved', {
      local_id: message.local_id, id: message.id, server_id: message.id, message_id: message.id,
      group_id: group.id, status: 'sent', created_at: message.created_at, success: true,
    });
  });

  const relayToGroup = (event) => rt.on(event, ({ user }, payload) => {
    const group = store.groups.get(payload.group_id);
    if (!member(group, user.id)) return;
    const others = [...group.members.keys()].filter((id) => id !== user.id);
    rt.emitToUsers(others, event, { ...payload, group_id: group.id, user_id: user.id, sender_id: user.id, username: user.username });
  });
  ['group_typing:start', 'group_typing:stop', 'live_audio:start', 'live_audio:chunk', 'live_audio:stop'].forEach(relayToGroup);
}

module.exports = { register, deliverDirect };
