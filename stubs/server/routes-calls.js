// Call signalling over the socket (initiate, join, offer/answer/ICE relay, reject,
// leave, sync) and the call REST routes (ICE servers, pending logs, logs, keys).
// Media never passes through here: peers exchange SDP and candidates through these relays.
const { store, now, related } = require('./store');
const rt = require('./realtime');
const { fail } = require('./http');
const { OK } = require('./routes-accounts');

const UUID = /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i;
const RING_TIMEOUT_MS = 60_000;

function serverCall(call, extra = {}) {
  const end = call.ended_at || now();
  return {
    call_id: call.call_id,
    caller_id: call.caller_id,
    recipient_id: call.recipient_id,
    group_id: call.group_id,
    media: call.media,
    status: call.status,
    duration_seconds: call.answered_at ? Math.round((end - call.answered_at) / 1000) : 0,
    callerName: store.users.get(call.caller_id)?.username ?? 'Family member',
    participants: [...call.participants],
    ...extra,
  };
}

const involved = (call) => [...new Set([call.caller_id, ...call.invited, ...call.participants])];
const involves = (call, userId) => involved(call).includes(userId);

function endCall(call) {
  if (call.status !== 'ongoing') return;
  call.ended_at = now();
  call.status = call.answered_at ? 'completed' : 'missed';
  clearTimeout(call.ringTimer);
  call.participants.clear();
  rt.emitToUsers(involved(call), 'call_ended', serverCall(call));
}

function leave(call, userId) {
  if (call.status !== 'ongoing' || !call.participants.has(userId)) return;
  call.participants.delete(userId);
  rt.emitToUsers([...call.participants], 'call:participant_left', serverCall(call, { left_id: userId }));
  // A 1:1 call ends when either side leaves; a group call when nobody is left in it.
  if (!call.group_id || call.participants.size === 0) endCall(call);
}

function callFor(userId, payload) {
  const call = store.calls.get(payload?.call_id);
  return call && call.status === 'ongoing' && involves(call, userId) ? call : null;
}

function register(router, opts) {
  rt.on('call:initiate', ({ user, socket }, payload) => {
    const callId = payload.call_id;
    const error = (message) => socket.emit('call:error', { call_id: callId, message });
    if (!UUID.test(String(callId || '')) || store.calls.has(callId)) return error('Call could not start');
    if (typeof payload.isVideoCall !== 'boolean') return error('Call could not start');
    let invited;
    let groupId = null;
    let recipientId = null;
    if (payload.group_id) {
      const group = store.groups.get(payload.group_id);
      if (!group || !group.members.has(user.id)) return error('Group not found');
      groupId = group.id;
      invited = [...group.members.keys()].filter((id) => id !== user.id);
    } else {
      recipientId = payload.recipientId;
      if (!store.users.has(recipientId) || !related(user.id, recipientId)) return error('This person cannot be called');
      invited = [recipientId];
    }
    const call = {
      call_id: callId, caller_id: user.id, recipient_id: recipientId, group_id: groupId,
      media: payload.isVideoCall ? 'video' : 'audio', status: 'ongoing', created_at: now(),
      answered_at: null, ended_at: null, invited: new Set(invited), participants: new Set([user.id]),
      ever: new Set([user.id]), logs: new Map(),
    };
    store.calls.set(callId, call);
    call.ringTimer = setTimeout(() => { if (call.participants.size <= 1 && !call.answered_at) endCall(call); }, RING_TIMEOUT_MS);
    rt.emitToUser(user.id, 'call:created', serverCall(call));
    const incoming = {
      call_id: callId, callerId: user.id, callerName: user.username, isVideoCall: payload.isVideoCall,
      ...(groupId ? { group_id: groupId } : {}),
    };
    rt.emitToUsers(invited, 'call:incoming', incoming);
    if (groupId) rt.emitToUsers(invited, 'active_call_started', serverCall(call));
    return undefined;
  });

  rt.on('call:join', ({ user, socket }, payload) => {
    const call = callFor(user.id, payload);
    if (!call) return socket.emit('call:error', { call_id: payload.call_id, message: 'This call has ended' });
    if (!call.participants.has(user.id)) {
      call.participants.add(user.id);
      call.ever.add(user.id);
      if (!call.answered_at) call.answered_at = now();
      clearTimeout(call.ringTimer);
    }
    rt.emitToUser(user.id, 'call:joined', serverCall(call));
    rt.emitToUsers([...call.participants].filter((id) => id !== user.id), 'call:participant_joined', serverCall(call, { joined_id: user.id }));
    return undefined;
  });

  const relay = (event, received, field) => rt.on(event, ({ user }, payload) => {
    const call = callFor(user.id, payload);
    const target = payload.recipientId;
    if (!call || !target || !involves(call, target)) return;
    rt.emitToUser(target, received, { call_id: call.call_id, callerId: user.id, [field]: payload[field] });
  });
  relay('call:offer', 'call:offer_received', 'offerSDP');
  relay('call:answer', 'call:answer_received', 'answerSDP');
  relay('call:ice_candidate', 'call:ice_candidate_received', 'candidate');

  rt.on('call:reject', ({ user }, payload) => {
    const call = callFor(user.id, payload);
    if (!call) return;
    if (call.participants.has(user.id)) { leave(call, user.id); return; }
    call.invited.delete(user.id);
    // A group call keeps ringing the others; a rejected 1:1 call is over.
    if (!call.group_id || (call.invited.size === 0 && call.participants.size <= 1)) {
      rt.emitToUser(user.id, 'call_ended', serverCall(call));
      endCall(call);
    }
  });

  rt.on('call:leave', ({ user }, payload) => {
    const call = callFor(user.id, payload);
    if (call) leave(call, user.id);
  });

  rt.on('call:sync', ({ user, socket }) => {
    socket.emit('calls:active', [...store.calls.values()]
      .filter((c) => c.status === 'ongoing' && involves(c, user.id)).map((c) => serverCall(c)));
  });

  // Losing the last connection leaves every call the user is in.
  rt.onDisconnect((userId) => {
    for (const call of store.calls.values()) if (call.participants.has(userId)) leave(call, userId);
  });

  router.add('GET', 'api/calls/ice-servers', () => ({ iceServers: opts.ice.length ? [{ urls: opts.ice }] : [] }));

  router.add('GET', 'api/calls/pending-logs', ({ user }) => [...store.calls.values()]
    .filter((c) => involves(c, user.id) && c.logs.get(user.id)?.phase !== 'final')
    .map((c) => serverCall(c)));

  router.add('POST', 'api/calls/:id/log', ({ user, params, body }) => {
    const call = store.calls.get(params.id);
    if (!call || !involves(call, user.id)) fail(404, 'Call not found', 'NOT_FOUND');
    if (typeof body.content !== 'string' || !['ongoing', 'final'].includes(body.phase)) fail(400, 'content and phase (ongoing|final) are required', 'VALIDATION_ERROR');
    call.logs.set(user.id, { content: body.content, phase: body.phase, at: now() });
    return OK;
  });

  router.add('GET', 'api/calls/:id/keys', ({ user, params }) => {
    const call = store.calls.get(params.id);
    if (!call || !involves(call, user.id)) fail(404, 'Call not found', 'NOT_FOUND');
    const ids = new Set([call.caller_id, ...(call.recipient_id ? [call.recipient_id] : []), ...call.ever, user.id]);
    return { publicKeys: Object.fromEntries([...ids].map((id) => [id, store.users.get(id)?.public_key ?? null])) };
  });
}

module.exports = { register };
