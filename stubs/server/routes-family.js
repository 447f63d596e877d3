// Invitations and family links (guardian/child, adult family, friends), location
// consent, parent location sharing, live and synced locations, history, safe zones
// and emergency pings.
const crypto = require('node:crypto');
const {
  store, newId, now, iso, related, relatedUsers, isFriend, addFriendship, removeFriendship,
  linkBetween, isGuardianOf, guardiansOf, childrenOf, familyOf, adultLinkBetween,
  capabilitiesOver, activeConsent, activeParentShare, locationViewers,
} = require('./store');
const rt = require('./realtime');
const { fail, reply } = require('./http');
const { OK, requireText } = require('./routes-accounts');

const INVITATION_TYPES = ['FAMILY_CHILD', 'FAMILY_ADULT', 'FRIEND'];
const INVITATION_TTL_MS = 7 * 24 * 3600 * 1000;

const isoOrNull = (ms) => (ms ? iso(ms) : null);
const nameOf = (id) => store.users.get(id)?.username ?? null;

// ── Locations ──────────────────────────────────────────────────────────────
function locationDto(owner, fix, lease) {
  const user = store.users.get(owner);
  return {
    userId: owner,
    user_id: owner,
    username: user?.username ?? 'Family Member',
    latitude: fix.latitude,
    longitude: fix.longitude,
    updatedAt: fix.updatedAt,
    profile_picture_url: user?.profile_picture_url ?? null,
    battery_level: fix.battery_level ?? null,
    is_charging: fix.is_charging ?? false,
    location_access_expires_at: lease?.expires_at ?? null,
    location_access_ttl_ms: lease?.expires_at ? Math.max(0, lease.expires_at - now()) : null,
  };
}

function pushLocation(owner) {
  const fix = store.locations.get(owner);
  if (!fix) return;
  for (const [viewer, lease] of locationViewers(owner)) {
    rt.emitToUser(viewer, 'family:location', locationDto(owner, fix, lease));
  }
}

const locationChanged = (owner, viewers) => rt.emitToUsers(viewers, 'family_location:changed', { owner_id: owner });

function recordFix(userId, fix) {
  const user = store.users.get(userId);
  const point = {
    latitude: Number(fix.latitude),
    longitude: Number(fix.longitude),
    updatedAt: Number(fix.timestamp) || now(),
    battery_level: fix.battery_level ?? null,
    is_charging: fix.is_charging ?? false,
    speed_mph: fix.speed_mph ?? null,
    activity_state: fix.activity_state ?? null,
  };
  if (!Number.isFinite(point.latitude) || !Number.isFinite(point.longitude)) return false;
  if (user.store_location_history !== false) {
    if (!store.locationHistory.has(userId)) store.locationHistory.set(userId, []);
    const history = store.locationHistory.get(userId);
    history.push({ latitude: point.latitude, longitude: point.longitude, timestamp: point.updatedAt });
    history.sort((a, b) => a.timestamp - b.timestamp);
    if (history.length > 2000) history.splice(0, history.length - 2000);
  }
  const latest = store.locations.get(userId);
  if (!latest || latest.updatedAt <= point.updatedAt) store.locations.set(userId, point);
  return true;
}

// ── Invitations ────────────────────────────────────────────────────────────
function invitationByToken(token, userId) {
  const inv = [...store.invitations.values()].find((i) => i.token === token);
  if (!inv || inv.state !== 'pending' || inv.expires_at <= now()) return null;
  if (inv.inviter_id === userId) return null;
  if (inv.recipient_id && inv.recipient_id !== userId) return null;
  return inv;
}

function pendingDto(inv) {
  return {
    id: inv.id,
    type: inv.type,
    inviter_id: inv.inviter_id,
    recipient_id: inv.recipient_id,
    inviter_name: nameOf(inv.inviter_id) ?? '',
    recipient_name: inv.recipient_id ? nameOf(inv.recipient_id) : null,
    state: inv.state,
    parent_confirmed_at: isoOrNull(inv.parent_confirmed_at),
    guardian_approved_by: inv.guardian_approved_by,
  };
}

// A child invitation becomes a family link once the inviting parent confirmed it and,
// when the child already has a guardian, one of those guardians approved the newcomer.
function completeChildInvitation(inv) {
  if (inv.state !== 'confirming' || !inv.parent_confirmed_at) return;
  if (inv.guardian_approval_needed && !inv.guardian_approved_by) return;
  const guardian = inv.inviter_id;
  const child = inv.recipient_id;
  if (!linkBetween(guardian, child)) {
    const familyId = familyOf(child)
      || [...store.familyLinks.values()].find((l) => l.guardian_id === guardian)?.family_id
      || newId();
    const link = { id: newId(), family_id: familyId, guardian_id: guardian, child_id: child, created_at: now() };
    store.familyLinks.set(link.id, link);
  }
  const childUser = store.users.get(child);
  if (childUser && childUser.role !== 'admin') childUser.role = 'child';
  inv.state = 'redeemed';
  inv.redeemed_at = now();
  const everyone = [guardian, child, ...guardiansOf(child)];
  rt.emitToUsers(everyone, 'friend_updated', { user_id: child, family: true });
  locationChanged(child, guardiansOf(child));
  pushLocation(child);
}

function contactDto(viewer, contactId) {
  const contact = store.users.get(contactId);
  const link = linkBetween(viewer, contactId) || linkBetween(contactId, viewer);
  const consent = store.locationConsents.get(`${viewer}|${contactId}`);
  let sharing = consent?.state ?? null;
  if (sharing === 'active' && !activeConsent(viewer, contactId)) sharing = 'expired';
  return {
    id: contactId,
    username: contact.username,
    paired_family: Boolean(link),
    friend: isFriend(viewer, contactId),
    capabilities: capabilitiesOver(viewer, contactId),
    family_link_id: link?.id ?? null,
    sharing_state: sharing,
    adult_family: Boolean(adultLinkBetween(viewer, contactId)),
  };
}

function removeFamilyLink(ctx, { unsafe }) {
  const link = store.familyLinks.get(ctx.params.id);
  if (!link || (link.guardian_id !== ctx.user.id && link.child_id !== ctx.user.id)) fail(404, 'Family link not found', 'NOT_FOUND');
  store.familyLinks.delete(link.id);
  store.parentShares.delete(`${link.guardian_id}|${link.child_id}`);
  if (unsafe) store.adminAlerts.push({ id: newId(), kind: 'unsafe_link', by: ctx.user.id, link, at: now() });
  rt.emitToUsers([link.guardian_id, link.child_id, ...guardiansOf(link.child_id)], 'friend_updated', { user_id: link.child_id, family: false });
  locationChanged(link.child_id, [link.guardian_id]);
  locationChanged(link.guardian_id, [link.child_id]);
  return { ok: true, removed: link.id };
}

function register(router) {
  router.add('POST', 'api/invitations', ({ user, body }) => {
    const type = body.type;
    if (!INVITATION_TYPES.includes(type)) fail(400, `type must be one of ${INVITATION_TYPES.join(', ')}`, 'VALIDATION_ERROR');
    if (type === 'FAMILY_CHILD' && user.role === 'child') fail(403, 'A child account cannot invite a child', 'FORBIDDEN');
    const recipient = body.recipient_id || null;
    if (recipient && (!store.users.has(recipient) || recipient === user.id)) fail(404, 'Recipient not found', 'NOT_FOUND');
    const inv = {
      id: newId(),
      type,
      token: crypto.randomBytes(18).toString('base64url'),
      inviter_id: user.id,
      recipient_id: recipient,
      state: 'pending',
      created_at: now(),
      expires_at: now() + INVITATION_TTL_MS,
      confirmation_method: null,
      parent_confirmed_at: null,
      guardian_approved_by: null,
      guardian_approval_needed: false,
    };
    store.invitations.set(inv.id, inv);
    if (recipient) rt.emitToUser(recipient, 'friend_updated', { invitation_id: inv.id });
    return reply(201, { id: inv.id, type: inv.type, token: inv.token, expires_at: iso(inv.expires_at) });
  });

  router.add('POST', 'api/invitations/preview', ({ user, body }) => {
    const inv = invitationByToken(body.token, user.id);
    if (!inv) fail(404, 'Invitation unavailable', 'INVITATION_UNAVAILABLE');
    return { type: inv.type, inviter_name: nameOf(inv.inviter_id) ?? '', expires_at: iso(inv.expires_at) };
  });

  router.add('POST', 'api/invitations/redeem', ({ user, body }) => {
    const inv = invitationByToken(body.token, user.id);
    if (!inv) fail(404, 'Invitation unavailable', 'INVITATION_UNAVAILABLE');
    const inviter = inv.inviter_id;
    inv.recipient_id = user.id;
    inv.confirmation_method = body.confirmation_method || null;
    if (inv.type === 'FRIEND') {
      addFriendship(inviter, user.id);
      inv.state = 'redeemed';
      inv.redeemed_at = now();
      rt.emitToUsers([inviter, user.id], 'friend_updated', { user_id: user.id, friend_id: inviter });
    } else if (inv.type === 'FAMILY_ADULT') {
      if (!adultLinkBetween(inviter, user.id)) {
        const link = { id: newId(), a: inviter, b: user.id, created_at: now() };
        store.adultLinks.set(link.id, link);
      }
      inv.state = 'redeemed';
      inv.redeemed_at = now();
      rt.emitToUsers([inviter, user.id], 'friend_updated', { user_id: user.id, adult_family: true });
    } else {
      if (childrenOf(user.id).length > 0) fail(409, 'A guardian cannot join a family as a child', 'GUARDIAN_CANNOT_BE_CHILD');
      if (isGuardianOf(user.id, inviter)) fail(409, 'This account supervises the inviter', 'INVALID_RELATIONSHIP');
      if (isGuardianOf(inviter, user.id)) fail(409, 'Already linked', 'ALREADY_LINKED');
      inv.state = 'confirming';
      inv.guardian_approval_needed = guardiansOf(user.id).some((g) => g !== inviter);
      rt.emitToUsers([inviter, ...guardiansOf(user.id)], 'friend_updated', { invitation_id: inv.id });
    }
    return { state: inv.state };
  });

  router.add('GET', 'api/invitations/pending', ({ user }) => [...store.invitations.values()]
    .filter((inv) => ['pending', 'confirming'].includes(inv.state) && inv.expires_at > now())
    .filter((inv) => inv.inviter_id === user.id || inv.recipient_id === user.id
      || (inv.state === 'confirming' && inv.recipient_id && isGuardianOf(user.id, inv.recipient_id)))
    .map(pendingDto));

  router.add('POST', 'api/invitations/:id/confirm-parent', ({ user, params }) => {
    const inv = store.invitations.get(params.id);
    if (!inv || inv.inviter_id !== user.id) fail(404, 'Invitation not found', 'NOT_FOUND');
    if (inv.state !== 'confirming') fail(409, `Invitation is ${inv.state}`, 'INVALID_STATE');
    inv.parent_confirmed_at = inv.parent_confirmed_at || now();
    completeChildInvitation(inv);
    return { state: inv.state };
  });

  router.add('POST', 'api/invitations/:id/approve-guardian', ({ user, params }) => {
    const inv = store.invitations.get(params.id);
    if (!inv || inv.state !== 'confirming' || !inv.recipient_id || inv.inviter_id === user.id
      || !isGuardianOf(user.id, inv.recipient_id)) fail(404, 'Invitation not found', 'NOT_FOUND');
    inv.guardian_approved_by = inv.guardian_approved_by || user.id;
    completeChildInvitation(inv);
    return { state: inv.state };
  });

  router.add('GET', 'api/invitations/contacts', ({ user }) => relatedUsers(user.id).map((id) => contactDto(user.id, id)));

  router.add('DELETE', 'api/invitations/family/:id', (ctx) => removeFamilyLink(ctx, { unsafe: false }));
  router.add('POST', 'api/invitations/family/:id/report-unsafe', (ctx) => removeFamilyLink(ctx, { unsafe: true }));

  router.add('DELETE', 'api/invitations/adult/:id', ({ user, params }) => {
    const link = adultLinkBetween(user.id, params.id);
    if (!link) fail(404, 'No adult family link', 'NOT_FOUND');
    store.adultLinks.delete(link.id);
    rt.emitToUsers([user.id, params.id], 'friend_updated', { user_id: params.id, adult_family: false });
    return { ok: true };
  });

  router.add('DELETE', 'api/invitations/contacts/:id', ({ user, params }) => {
    if (!isFriend(user.id, params.id)) fail(404, 'Not a friend', 'NOT_FOUND');
    removeFriendship(user.id, params.id);
    store.locationConsents.delete(`${user.id}|${params.id}`);
    store.locationConsents.delete(`${params.id}|${user.id}`);
    rt.emitToUsers([user.id, params.id], 'friend_updated', { user_id: params.id, friend: false });
    locationChanged(user.id, [params.id]);
    locationChanged(params.id, [user.id]);
    return { ok: true };
  });

  // The caller's consent for [viewer] to see the caller's location.
  router.add('PUT', 'api/invitations/location/:viewer', ({ user, params, body }) => {
    const viewer = params.viewer;
    if (!store.users.has(viewer) || !related(user.id, viewer)) fail(404, 'Contact not found', 'NOT_FOUND');
    if (!['active', 'paused', 'revoked'].includes(body.state)) fail(400, 'state must be active, paused or revoked', 'VALIDATION_ERROR');
    const duration = Number(body.duration_seconds);
    const consent = {
      state: body.state,
      expires_at: body.state === 'active' && duration > 0 ? now() + duration * 1000 : null,
      updated_at: now(),
    };
    store.locationConsents.set(`${user.id}|${viewer}`, consent);
    if (body.state === 'active') pushLocation(user.id);
    else locationChanged(user.id, [viewer]);
    rt.emitToUser(viewer, 'friend_updated', { user_id: user.id });
    return { state: consent.state, expires_at: isoOrNull(consent.expires_at) };
  });

  // ── Parent location sharing ────────────────────────────────────────────
  router.add('GET', 'api/family-location', ({ user }) => {
    const links = [];
    for (const l of store.familyLinks.values()) {
      if (l.guardian_id === user.id && store.users.has(l.child_id)) {
        const share = activeParentShare(user.id, l.child_id);
        links.push({ id: l.child_id, username: nameOf(l.child_id), is_my_child: true, sharing_enabled: Boolean(share), expires_at: isoOrNull(share?.expires_at) });
      } else if (l.child_id === user.id && store.users.has(l.guardian_id)) {
        const share = activeParentShare(l.guardian_id, user.id);
        links.push({ id: l.guardian_id, username: nameOf(l.guardian_id), is_my_child: false, sharing_enabled: Boolean(share), expires_at: isoOrNull(share?.expires_at) });
      }
    }
    const requests = [...store.parentLocationRequests.values()]
      .filter((r) => r.parent_id === user.id || r.child_id === user.id)
      .map((r) => {
        if (r.state === 'pending' && r.expires_at <= now()) r.state = 'expired';
        return {
          id: r.id, parent_id: r.parent_id, child_id: r.child_id, child_name: nameOf(r.child_id) ?? '',
          parent_name: nameOf(r.parent_id), state: r.state, expires_at: iso(r.expires_at), grant_expires_at: isoOrNull(r.grant_expires_at),
        };
      });
    return { links, requests };
  });

  router.add('POST', 'api/family-location/parents/:id/request', ({ user, params }) => {
    if (!isGuardianOf(params.id, user.id)) fail(404, 'Parent not found', 'NOT_FOUND');
    const open = [...store.parentLocationRequests.values()]
      .find((r) => r.parent_id === params.id && r.child_id === user.id && r.state === 'pending' && r.expires_at > now());
    const request = open || {
      id: newId(), parent_id: params.id, child_id: user.id, state: 'pending', created_at: now(),
      expires_at: now() + 15 * 60 * 1000, grant_expires_at: null,
    };
    store.parentLocationRequests.set(request.id, request);
    rt.emitToUser(params.id, 'family_location:changed', { owner_id: params.id, request_id: request.id });
    return { id: request.id, state: request.state };
  });

  router.add('POST', 'api/family-location/requests/:id/decision', ({ user, params, body }) => {
    const request = store.parentLocationRequests.get(params.id);
    if (!request || request.parent_id !== user.id) fail(404, 'Request not found', 'NOT_FOUND');
    if (request.state !== 'pending' || request.expires_at <= now()) fail(409, 'Request is no longer pending', 'INVALID_STATE');
    if (body.approve === true) {
      const duration = Number(body.duration_seconds) > 0 ? Number(body.duration_seconds) : 900;
      request.state = 'approved';
      request.grant_expires_at = now() + duration * 1000;
      store.parentShares.set(`${user.id}|${request.child_id}`, { enabled: true, expires_at: request.grant_expires_at });
      pushLocation(user.id);
    } else {
      request.state = 'declined';
      locationChanged(user.id, [request.child_id]);
    }
    return { id: request.id, state: request.state };
  });

  router.add('PUT', 'api/family-location/children/:id', ({ user, params, body }) => {
    if (!isGuardianOf(user.id, params.id)) fail(404, 'Child not found', 'NOT_FOUND');
    const enabled = body.enabled === true;
    const duration = Number(body.duration_seconds);
    store.parentShares.set(`${user.id}|${params.id}`, { enabled, expires_at: enabled && duration > 0 ? now() + duration * 1000 : null });
    if (enabled) pushLocation(user.id);
    else locationChanged(user.id, [params.id]);
    return { id: params.id, sharing_enabled: enabled };
  });

  // ── Locations ──────────────────────────────────────────────────────────
  router.add('GET', 'api/locations/family', ({ user }) => {
    const out = [];
    for (const [owner, fix] of store.locations) {
      if (owner === user.id || !store.users.has(owner)) continue;
      const lease = locationViewers(owner).get(user.id);
      if (lease) out.push(locationDto(owner, fix, lease));
    }
    return out;
  });

  router.add('POST', 'api/locations/sync', ({ user, body }) => {
    const samples = Array.isArray(body) ? body : [];
    let accepted = 0;
    for (const s of samples) {
      if (recordFix(user.id, { latitude: s.latitude, longitude: s.longitude, timestamp: s.timestamp, battery_level: s.battery ?? null })) accepted += 1;
    }
    if (accepted) pushLocation(user.id);
    return { ok: true, accepted };
  });

  router.add('GET', 'api/locations/:id/history', ({ user, params }) => {
    if (params.id !== user.id && !isGuardianOf(user.id, params.id)) fail(403, 'No access to this history', 'FORBIDDEN');
    return store.locationHistory.get(params.id) || [];
  });

  router.add('PUT', 'api/locations/history', ({ user, body }) => {
    const target = store.users.get(body.user_id || user.id);
    if (!target || (target.id !== user.id && !isGuardianOf(user.id, target.id) && user.role !== 'admin')) fail(403, 'No access to this setting', 'FORBIDDEN');
    target.store_location_history = body.store_location_history === true;
    if (!target.store_location_history) store.locationHistory.delete(target.id);
    return OK;
  });

  router.add('POST', 'api/locations/:id/ping', ({ user, params }) => {
    if (!isGuardianOf(user.id, params.id)) fail(403, 'Only a guardian can request a location', 'FORBIDDEN');
    const ping = { id: newId(), from: user.id, to: params.id, at: now() };
    store.gpsPings.push(ping);
    // The child's location service answers this with a fresh location:update.
    rt.emitToUser(params.id, 'location:request', { request_id: ping.id, requested_by: user.id });
    return OK;
  });

  rt.on('location:update', ({ user }, payload) => {
    if (payload.location_enabled === false) return;
    if (recordFix(user.id, { ...payload, timestamp: payload.timestamp || now() })) pushLocation(user.id);
  });

  // ── Safe zones ─────────────────────────────────────────────────────────
  const zoneDto = (z) => ({ id: z.id, name: z.name, latitude: z.latitude, longitude: z.longitude, radius: z.radius, target_user_id: z.target_user_id });
  const zoneAudience = (z) => [z.created_by, ...(z.target_user_id ? [z.target_user_id, ...guardiansOf(z.target_user_id)] : [])];

  router.add('GET', 'api/safe-zones', ({ user }) => [...store.safeZones.values()]
    .filter((z) => zoneAudience(z).includes(user.id)).map(zoneDto));

  router.add('POST', 'api/safe-zones', ({ user, body }) => {
    const zone = {
      id: newId(),
      name: requireText(body.name, 'name'),
      latitude: Number(body.latitude),
      longitude: Number(body.longitude),
      radius: Number(body.radius),
      target_user_id: body.target_user_id || null,
      created_by: user.id,
      created_at: now(),
    };
    if (![zone.latitude, zone.longitude, zone.radius].every(Number.isFinite) || zone.radius <= 0) {
      fail(400, 'latitude, longitude and a positive radius are required', 'VALIDATION_ERROR');
    }
    if (zone.target_user_id && zone.target_user_id !== user.id && !isGuardianOf(user.id, zone.target_user_id)) {
      fail(403, 'Safe zones can target only your linked children', 'FORBIDDEN');
    }
    store.safeZones.set(zone.id, zone);
    rt.emitToUsers(zoneAudience(zone), 'safe_zone:created', zoneDto(zone));
    return reply(201, zoneDto(zone));
  });

  router.add('DELETE', 'api/safe-zones/:id', ({ user, params }) => {
    const zone = store.safeZones.get(params.id);
    if (!zone || !(zone.created_by === user.id || (zone.target_user_id && isGuardianOf(user.id, zone.target_user_id)))) {
      fail(404, 'Safe zone not found', 'NOT_FOUND');
    }
    store.safeZones.delete(zone.id);
    rt.emitToUsers(zoneAudience(zone), 'safe_zone:deleted', { id: zone.id });
    return OK;
  });

  router.add('POST', 'api/emergency/ping', ({ user, body }) => {
    const recipient = requireText(body.recipientId, 'recipientId');
    const message = requireText(body.message, 'message');
    if (!store.users.has(recipient) || !related(user.id, recipient)) fail(404, 'Recipient not found', 'NOT_FOUND');
    const ping = { id: newId(), from: user.id, to: recipient, message, at: now() };
    store.emergencyPings.push(ping);
    rt.emitToUser(recipient, 'emergency:escalated', {
      user_id: user.id, alert_id: ping.id, state: 'active', username: user.username, timestamp: ping.at, message,
    });
    return OK;
  });
}

module.exports = { register, recordFix, pushLocation };
