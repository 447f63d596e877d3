// SOS events (REST and the "sos:raise" socket event) and SOS audio, tamper protection
// (policy, reports, events, PIN approval, removal requests) and guardian recovery channels.
const crypto = require('node:crypto');
const {
  store, newId, now, iso, isGuardianOf, guardiansOf, childrenOf,
} = require('./store');
const rt = require('./realtime');
const { fail, reply } = require('./http');
const { OK, requireText } = require('./routes-accounts');
const { deliverDirect } = require('./routes-social');

const nameOf = (id) => store.users.get(id)?.username ?? null;

// ── SOS ────────────────────────────────────────────────────────────────────
function sosView(event, viewerId) {
  const owner = event.owner_id === viewerId;
  return {
    id: event.id,
    state: event.state,
    trigger: event.trigger,
    version: event.version,
    created_at: event.created_at,
    last_alerted_at: event.last_alerted_at,
    closed_at: event.closed_at,
    close_reason: event.close_reason,
    owner: { id: event.owner_id, username: nameOf(event.owner_id) },
    viewer_role: owner ? 'owner' : 'guardian',
    location: { snapshot: event.snapshot, latest: event.latest },
    recipients: event.recipients.map((r) => ({ ...r, username: nameOf(r.id), you: r.id === viewerId })),
    activity: event.activity,
    resume_token: owner ? event.resume_token : null,
  };
}

const isRecipient = (event, userId) => event.recipients.some((r) => r.id === userId);

function sosFor(ctx) {
  const event = store.sosEvents.get(ctx.params.id);
  if (!event || !(event.owner_id === ctx.user.id || isRecipient(event, ctx.user.id))) fail(404, 'SOS not found', 'NOT_FOUND');
  return event;
}

function publishSos(event) {
  event.version += 1;
  for (const r of event.recipients) rt.emitToUser(r.id, 'sos:updated', sosView(event, r.id));
  rt.emitToUser(event.owner_id, 'sos:updated', sosView(event, event.owner_id));
}

const point = (loc) => (loc && Number.isFinite(Number(loc.latitude)) && Number.isFinite(Number(loc.longitude)) ? {
  latitude: Number(loc.latitude), longitude: Number(loc.longitude), accuracy_m: loc.accuracy_m ?? null,
  at: Number(loc.location_at) || now(), source: 'device',
} : null);

// Returns [status, body] for a raise from REST or the socket.
function raiseSos(user, body) {
  const clientId = body.client_request_id;
  if (typeof clientId !== 'string' || !clientId) return [400, { error: 'client_request_id is required' }];
  const mine = [...store.sosEvents.values()].filter((e) => e.owner_id === user.id);
  const same = mine.find((e) => e.client_request_id === clientId);
  if (same) return [200, sosView(same, user.id)];
  const open = mine.find((e) => e.state === 'active');
  if (open) return [403, { error: 'An SOS is already active', storm_kill: true, event_id: open.id }];
  const at = now();
  const snapshot = point(body.location);
  const event = {
    id: newId(), owner_id: user.id, client_request_id: clientId, state: 'active', trigger: body.trigger || null, version: 0,
    created_at: at, last_alerted_at: at, closed_at: null, close_reason: null,
    resume_token: crypto.randomBytes(24).toString('base64url'),
    snapshot, latest: snapshot,
    recipients: guardiansOf(user.id).map((id) => ({ id, delivery: rt.isOnline(id) ? 'sent' : 'queued', response: null, response_at: null })),
    activity: [{ kind: 'created', actor: user.username, at }],
  };
  store.sosEvents.set(event.id, event);
  publishSos(event);
  for (const r of event.recipients) {
    rt.emitToUser(r.id, 'sos:alert', { user_id: user.id, alert_id: event.id, state: 'active', username: user.username, timestamp: at });
  }
  return [201, sosView(event, user.id)];
}

function closeSos(event, state, reason, actorName) {
  event.state = state;
  event.closed_at = now();
  event.close_reason = reason;
  event.activity.push({ kind: state, actor: actorName, at: event.closed_at });
  publishSos(event);
  rt.emitToUsers([event.owner_id, ...event.recipients.map((r) => r.id)], 'sos:closed', { event_id: event.id, state, user_id: event.owner_id });
}

// ── Tamper protection ──────────────────────────────────────────────────────
function tamperOf(childId) {
  if (!store.tamper.has(childId)) {
    store.tamper.set(childId, {
      policy: { version: 0, enabled: false, requested_enabled: false, issued_by: null, updated_at: 0, inactive_reason: null },
      report: null, events: [], pin: null, requests: new Map(),
    });
  }
  return store.tamper.get(childId);
}

function protectionState(t) {
  const report = t.report && t.report.policy_version === t.policy.version ? t.report : null;
  if (!report) return 'unconfirmed';
  if (!t.policy.enabled) return report.admin_active ? 'deactivation_pending' : 'off';
  if (!report.admin_active) return 'needs_attention';
  return report.modification_granted ? 'changes_allowed' : 'active';
}

function removalDto(r) {
  if (!r) return null;
  if (r.state === 'pending' && r.expires_at <= now()) r.state = 'expired';
  if (r.state === 'approved' && r.grant_expires_at <= now()) r.state = 'expired';
  return { ...r };
}

const latestRemoval = (t) => removalDto([...t.requests.values()].sort((a, b) => a.created_at - b.created_at).at(-1));

function tamperTarget(ctx, { guardianOnly = false, childOnly = false } = {}) {
  const id = ctx.params.id;
  if (!store.users.has(id)) fail(404, 'User not found', 'NOT_FOUND');
  const guardian = isGuardianOf(ctx.user.id, id);
  const self = ctx.user.id === id;
  if ((guardianOnly && !guardian) || (childOnly && !self) || (!guardian && !self)) fail(403, 'No access to this device', 'FORBIDDEN');
  return id;
}

function removalFor(ctx, childId) {
  const r = tamperOf(childId).requests.get(ctx.params.request);
  if (!r) fail(404, 'Request not found', 'NOT_FOUND');
  return r;
}

// ── Recovery ───────────────────────────────────────────────────────────────
function channelFor(childId, deviceId) {
  let channel = [...store.recoveryChannels.values()].find((c) => c.child_id === childId && c.device_id === deviceId && !c.revoked_at);
  if (!channel) {
    channel = {
      id: newId(), child_id: childId, device_id: deviceId, secret: crypto.randomBytes(32).toString('base64url'),
      created_at: now(), revoked_at: null, last_poll_at: null, offline_epoch: null, actor_id: null, events: new Map(),
    };
    store.recoveryChannels.set(channel.id, channel);
  }
  return channel;
}

function currentGrant(channelId) {
  const grants = [...store.recoveryGrants.values()].filter((g) => g.channel_id === channelId).sort((a, b) => a.created_at - b.created_at);
  return grants.at(-1) || null;
}

function grantDelivery(g) {
  const latest = currentGrant(g.channel_id);
  if (latest && latest.id !== g.id) return 'superseded';
  if (g.ends_at <= now()) return 'expired';
  return g.applied_at ? 'applied' : 'pending';
}

function newGrant(channel, minutes, by, requestId = null) {
  const g = { id: newId(), channel_id: channel.id, request_id: requestId, minutes, created_at: now(), ends_at: now() + minutes * 60000, by, applied_at: null };
  store.recoveryGrants.set(g.id, g);
  return g;
}

const grantWire = (g) => ({ id: g.id, minutes: g.minutes, endsAt: iso(g.ends_at) });

function minutesOf(body) {
  const minutes = Number(body.minutes);
  if (!Number.isInteger(minutes) || minutes < 1 || minutes > 24 * 60) fail(400, 'minutes must be 1..1440', 'VALIDATION_ERROR');
  return minutes;
}

function register(router) {
  // ── SOS ────────────────────────────────────────────────────────────────
  router.add('POST', 'api/sos', ({ user, body }) => {
    const [status, out] = raiseSos(user, body);
    if (status >= 400) {
      const { error, ...extra } = out;
      fail(status, error, status === 403 ? 'SOS_ALREADY_ACTIVE' : 'VALIDATION_ERROR', extra);
    }
    return reply(status, out);
  });

  rt.on('sos:raise', ({ user }, payload, ack) => {
    const [, out] = raiseSos(user, payload);
    if (ack) ack(out);
  });

  router.add('GET', 'api/sos/active', ({ user }) => [...store.sosEvents.values()]
    .filter((e) => e.state === 'active' && (e.owner_id === user.id || isRecipient(e, user.id)))
    .map((e) => sosView(e, user.id)));

  router.add('GET', 'api/sos/:id', (ctx) => sosView(sosFor(ctx), ctx.user.id));

  router.add('GET', 'api/sos/:id/status', (ctx) => {
    const e = sosFor(ctx);
    return { id: e.id, state: e.state, active: e.state === 'active' };
  });

  router.add('POST', 'api/sos/:id/location', (ctx) => {
    const e = sosFor(ctx);
    if (e.owner_id !== ctx.user.id) fail(403, 'Only the sender updates the location', 'FORBIDDEN');
    if (e.state !== 'active') fail(409, 'SOS is closed', 'SOS_CLOSED');
    const p = point(ctx.body);
    if (!p) fail(400, 'latitude and longitude are required', 'VALIDATION_ERROR');
    if (!e.snapshot) e.snapshot = p;
    e.latest = p;
    publishSos(e);
    return sosView(e, ctx.user.id);
  });

  router.add('POST', 'api/sos/:id/cancel', (ctx) => {
    const e = sosFor(ctx);
    if (e.owner_id !== ctx.user.id) fail(403, 'Only the sender cancels', 'FORBIDDEN');
    if (e.state !== 'active') return { already: true, event: sosView(e, ctx.user.id) };
    const reason = ctx.body.reason;
    if (reason === 'false_alarm') closeSos(e, 'cancelled', 'false_alarm', null);
    else if (reason === 'im_ok') closeSos(e, 'resolved', 'im_ok', ctx.user.username);
    else fail(400, 'reason must be false_alarm or im_ok', 'VALIDATION_ERROR');
    return { already: false, event: sosView(e, ctx.user.id) };
  });

  router.add('POST', 'api/sos/:id/resolve', (ctx) => {
    const e = sosFor(ctx);
    if (!isRecipient(e, ctx.user.id)) fail(403, 'Only a guardian resolves', 'FORBIDDEN');
    if (e.state !== 'active') return { already: true, event: sosView(e, ctx.user.id) };
    closeSos(e, 'resolved', 'resolved_by_guardian', ctx.user.username);
    return { already: false, event: sosView(e, ctx.user.id) };
  });

  router.add('POST', 'api/sos/:id/respond', (ctx) => {
    const e = sosFor(ctx);
    const r = e.recipients.find((x) => x.id === ctx.user.id);
    if (!r) fail(403, 'Only a guardian responds', 'FORBIDDEN');
    if (e.state !== 'active') fail(409, 'SOS is closed', 'SOS_CLOSED');
    r.response = ctx.body.responding === true ? 'responding' : 'withdrawn';
    r.response_at = now();
    e.activity.push({ kind: r.response, actor: ctx.user.username, at: r.response_at });
    publishSos(e);
    return sosView(e, ctx.user.id);
  });

  router.add('POST', 'api/sos/:id/receipt', (ctx) => {
    const e = sosFor(ctx);
    const r = e.recipients.find((x) => x.id === ctx.user.id);
    if (!r) fail(403, 'Only a guardian sends receipts', 'FORBIDDEN');
    const stage = ctx.body.stage;
    if (!['received', 'viewed'].includes(stage)) fail(400, 'stage must be received or viewed', 'VALIDATION_ERROR');
    if (!(r.delivery === 'viewed' && stage === 'received') && r.delivery !== stage) {
      r.delivery = stage;
      e.activity.push({ kind: stage, actor: ctx.user.username, at: now() });
      publishSos(e);
    }
    return sosView(e, ctx.user.id);
  });

  router.add('GET', 'api/sos-audio/recipients', ({ user }) => ({
    senderName: user.username,
    guardians: guardiansOf(user.id).map((id) => ({ id, publicKey: store.users.get(id)?.public_key ?? null })),
  }));

  router.add('POST', 'api/sos-audio', ({ user, body }) => {
    const e = store.sosEvents.get(body.event_id);
    if (!e || e.owner_id !== user.id) fail(404, 'SOS not found', 'NOT_FOUND');
    const deliveries = Array.isArray(body.deliveries) ? body.deliveries : [];
    const results = deliveries.map((d) => {
      const delivered = isRecipient(e, d.recipient_id) && typeof d.content === 'string' && d.content !== '';
      if (delivered) deliverDirect(user, d.recipient_id, { content: d.content, type: 'sos_audio', sos_event_id: e.id });
      return { recipient_id: d.recipient_id, status: delivered ? 'delivered' : d.status, encrypted_alert: d.encrypted_alert ?? null };
    });
    store.sosAudio.push({ id: newId(), event_id: e.id, status: body.status ?? null, results, at: now() });
    return { ok: true, deliveries: results.map(({ encrypted_alert, ...r }) => r) };
  });

  // ── Tamper protection ──────────────────────────────────────────────────
  router.add('GET', 'api/users/:id/tamper-protection', (ctx) => {
    const id = tamperTarget(ctx);
    const t = tamperOf(id);
    return { policy: t.policy, report: t.report, state: protectionState(t), can_manage: isGuardianOf(ctx.user.id, id), supervised: guardiansOf(id).length > 0 };
  });

  router.add('PUT', 'api/users/:id/tamper-protection', (ctx) => {
    const id = tamperTarget(ctx, { guardianOnly: true });
    const t = tamperOf(id);
    const enabled = ctx.body.enabled === true;
    t.policy = { version: t.policy.version + 1, enabled, requested_enabled: enabled, issued_by: ctx.user.id, updated_at: now(), inactive_reason: null };
    rt.emitToUser(id, 'tamper:protection_updated', { user_id: id, version: t.policy.version });
    rt.emitToUser(id, 'tamper:policy_updated', { user_id: id, version: t.policy.version });
    return { policy: t.policy, report: t.report, state: protectionState(t), can_manage: true, supervised: true };
  });

  router.add('POST', 'api/users/:id/tamper-protection/pin', (ctx) => {
    const id = tamperTarget(ctx, { guardianOnly: true });
    const pin = String(crypto.randomInt(0, 100000000)).padStart(8, '0');
    tamperOf(id).pin = { pin, expires_at: now() + 900000 };
    return { pin, expires_in: 900 };
  });

  router.add('POST', 'api/users/:id/tamper-protection/approve', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    const t = tamperOf(id);
    const ok = t.pin && t.pin.expires_at > now() && t.pin.pin === String(ctx.body.pin)
      && Number(ctx.body.policy_version) === t.policy.version;
    if (!ok) fail(401, 'PIN not accepted', 'PIN_REJECTED', { success: false, policy_version: t.policy.version });
    t.pin = null;
    return { success: true, policy_version: t.policy.version };
  });

  router.add('POST', 'api/users/:id/tamper-protection/report', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    tamperOf(id).report = { ...ctx.body, received_at: now() };
    return OK;
  });

  router.add('POST', 'api/users/:id/tamper-events', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    const t = tamperOf(id);
    const eventId = requireText(ctx.body.id, 'id');
    if (!t.events.some((e) => e.event_id === eventId)) {
      t.events.push({
        event_id: eventId, issue: requireText(ctx.body.issue, 'issue'), active: ctx.body.active === true,
        detected_at: Number(ctx.body.detected_at) || now(), received_at: now(), source: 'device', detail: null,
      });
      rt.emitToUsers(guardiansOf(id), 'tamper:alert', { user_id: id, issue: ctx.body.issue, active: ctx.body.active === true });
    }
    return OK;
  });

  router.add('GET', 'api/users/:id/protection-inbox', (ctx) => {
    if (ctx.params.id !== ctx.user.id) fail(403, 'Only your own inbox', 'FORBIDDEN');
    const children = childrenOf(ctx.user.id).filter((id) => store.users.has(id)).map((id) => {
      const t = tamperOf(id);
      const latestByIssue = new Map();
      for (const e of [...t.events].sort((a, b) => a.detected_at - b.detected_at)) latestByIssue.set(e.issue, e);
      const lastReport = t.report?.received_at ?? null;
      return {
        user_id: id,
        username: nameOf(id),
        issues: [...latestByIssue.values()].filter((e) => e.active).map((e) => e.issue),
        history: [...t.events].sort((a, b) => b.detected_at - a.detected_at),
        last_report_at: lastReport,
        reporting_state: lastReport && now() - lastReport < 24 * 3600 * 1000 ? 'reporting' : 'unknown',
        restriction_state: t.report?.restriction_state ?? 'unknown',
        protection: { state: protectionState(t), enabled: t.policy.enabled, version: t.policy.version },
        request: latestRemoval(t),
      };
    });
    return { children };
  });

  router.add('GET', 'api/users/:id/tamper-protection/request', (ctx) => ({ request: latestRemoval(tamperOf(tamperTarget(ctx))) }));

  router.add('POST', 'api/users/:id/tamper-protection/request', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    const t = tamperOf(id);
    const open = latestRemoval(t);
    if (open && open.state === 'pending') return { request: open };
    const r = {
      id: newId(), child_id: id, child_name: nameOf(id), device_label: ctx.body.device_label ?? null, action: 'remove_protection',
      policy_version: t.policy.version, state: 'pending', reason: null, created_at: now(), expires_at: now() + 15 * 60000,
      decided_at: null, decided_by_name: null, grant_expires_at: null, consumed_at: null,
    };
    t.requests.set(r.id, r);
    rt.emitToUsers(guardiansOf(id), 'tamper:removal_request', { user_id: id, request_id: r.id });
    return reply(201, { request: removalDto(r) });
  });

  router.add('POST', 'api/users/:id/tamper-protection/request/:request/decision', (ctx) => {
    const id = tamperTarget(ctx, { guardianOnly: true });
    const r = removalFor(ctx, id);
    if (removalDto(r).state !== 'pending') fail(409, `Request is ${r.state}`, 'NOT_PENDING', { request: removalDto(r) });
    if (!['approve', 'decline'].includes(ctx.body.decision)) fail(400, 'decision must be approve or decline', 'VALIDATION_ERROR');
    r.decided_at = now();
    r.decided_by_name = ctx.user.username;
    if (ctx.body.decision === 'approve') {
      r.state = 'approved';
      r.grant_expires_at = now() + 15 * 60000;
    } else {
      r.state = 'declined';
    }
    rt.emitToUser(id, 'tamper:removal_decision', { request_id: r.id, state: r.state });
    return { request: removalDto(r) };
  });

  router.add('POST', 'api/users/:id/tamper-protection/request/:request/consume', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    const t = tamperOf(id);
    const r = removalFor(ctx, id);
    if (removalDto(r).state !== 'approved' || Number(ctx.body.policy_version) !== t.policy.version || r.policy_version !== t.policy.version) {
      fail(409, 'This approval no longer applies', 'NOT_APPROVED', { success: false, policy_version: t.policy.version });
    }
    r.state = 'consumed';
    r.consumed_at = now();
    return { success: true, policy_version: t.policy.version };
  });

  router.add('POST', 'api/users/:id/tamper-protection/request/:request/cancel', (ctx) => {
    const id = tamperTarget(ctx, { childOnly: true });
    const r = removalFor(ctx, id);
    if (['pending', 'approved'].includes(removalDto(r).state)) r.state = 'cancelled';
    rt.emitToUsers(guardiansOf(id), 'tamper:removal_request', { user_id: id, request_id: r.id });
    return { request: removalDto(r) };
  });

  // ── Guardian recovery ──────────────────────────────────────────────────
  router.add('POST', 'api/recovery/channels', ({ user, body }) => {
    const deviceId = requireText(body.deviceId, 'deviceId');
    const channel = channelFor(user.id, deviceId);
    return { childId: user.id, deviceId, channelId: channel.id, secret: channel.secret };
  });

  // Authorised by the channel secret, not by an account token.
  router.add('POST', 'api/recovery/poll', ({ req, body }) => {
    const secret = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
    const channel = [...store.recoveryChannels.values()].find((c) => c.secret === secret && !c.revoked_at);
    if (!channel || channel.device_id !== body.deviceId) fail(401, 'Unknown recovery channel', 'INVALID_CHANNEL');
    channel.last_poll_at = now();
    const accepted = [];
    for (const e of Array.isArray(body.events) ? body.events : []) {
      if (!e || !e.id) continue;
      channel.events.set(e.id, { ...e, received_at: now() });
      accepted.push(e.id);
    }
    const grant = currentGrant(channel.id);
    if (grant && body.appliedId === grant.id && !grant.applied_at) grant.applied_at = now();
    const live = grant && grant.ends_at > now() ? grant : null;
    return {
      childId: channel.child_id, deviceId: channel.device_id, accepted,
      offlineValid: Boolean(channel.offline_epoch), offlineEpoch: channel.offline_epoch,
      grant: live ? grantWire(live) : null, serverTime: iso(),
    };
  }, { auth: 'none' });

  router.add('POST', 'api/recovery/authorise', ({ user, body }) => {
    const childId = requireText(body.childId, 'childId');
    if (!isGuardianOf(user.id, childId)) fail(403, 'Only a linked guardian can authorise recovery', 'FORBIDDEN');
    const deviceId = requireText(body.deviceId, 'deviceId');
    const minutes = minutesOf(body);
    const channel = channelFor(childId, deviceId);
    if (body.offlineDigest) {
      channel.offline_epoch = newId();
      channel.actor_id = user.id;
      channel.offline_digest = body.offlineDigest;
    }
    const grant = newGrant(channel, minutes, user.id);
    return {
      childId, deviceId, channelId: channel.id, secret: channel.secret, offlineEpoch: channel.offline_epoch,
      actorId: channel.actor_id || user.id, grant: grantWire(grant), serverTime: iso(),
    };
  });

  router.add('GET', 'api/recovery/children/:child/channels', ({ user, params }) => {
    if (!isGuardianOf(user.id, params.child)) fail(403, 'Only a linked guardian sees recovery devices', 'FORBIDDEN');
    return [...store.recoveryChannels.values()].filter((c) => c.child_id === params.child).map((c) => ({
      id: c.id, device_id: c.device_id, created_at: iso(c.created_at), revoked_at: c.revoked_at ? iso(c.revoked_at) : null,
      last_poll_at: c.last_poll_at ? iso(c.last_poll_at) : null,
    }));
  });

  router.add('POST', 'api/recovery/channels/:channel/override', ({ user, params, body }) => {
    const channel = store.recoveryChannels.get(params.channel);
    if (!channel || channel.revoked_at || !isGuardianOf(user.id, channel.child_id)) fail(404, 'Recovery channel not found', 'NOT_FOUND');
    const requestId = requireText(body.requestId, 'requestId');
    const grant = [...store.recoveryGrants.values()].find((g) => g.channel_id === channel.id && g.request_id === requestId)
      || newGrant(channel, minutesOf(body), user.id, requestId);
    return { id: grant.id, requestId, minutes: grant.minutes, endsAt: iso(grant.ends_at), delivery: grantDelivery(grant) };
  });
}

module.exports = { register };
