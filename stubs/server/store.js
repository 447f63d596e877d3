// The one in-memory store, plus the relationship questions every route asks
// (who is a friend, who guards whom) and the user shapes the app's DTOs read.
const crypto = require('node:crypto');

const newId = () => crypto.randomUUID();
const now = () => Date.now();
const iso = (ms = now()) => new Date(ms).toISOString();
// A client timestamp (epoch ms or date text) as ISO text; now when it is missing or unreadable.
function asIso(value) {
  const date = new Date(typeof value === 'string' && /^\d+$/.test(value) ? Number(value) : value ?? NaN);
  return Number.isNaN(date.getTime()) ? iso() : date.toISOString();
}

// Capabilities a guardian holds over a linked child (the names the app checks).
const GUARDIAN_CAPABILITIES = [
  'live_location', 'location_history', 'location_ping', 'location_settings', 'geofences',
  'app_management', 'device_commands', 'device_events', 'device_reports', 'tamper_pin',
  'sos_receive', 'sos_audio_receive', 'live_microphone',
];

const store = {
  users: new Map(),            // id -> user
  sessions: new Map(),         // sid -> session
  uploads: new Map(),          // id -> { type, data }
  friendRequests: [],          // { request_id, sender_id, receiver_id, created_at }
  nextFriendRequestId: 1,
  friendships: new Set(),      // "a|b" (sorted ids)
  invitations: new Map(),      // id -> invitation
  familyLinks: new Map(),      // id -> { id, family_id, guardian_id, child_id, created_at }
  adultLinks: new Map(),       // id -> { id, a, b, created_at }
  relationLabels: new Map(),   // "viewer|contact" -> { relation_type, can_monitor }
  locationConsents: new Map(), // "sharer|viewer" -> { state, expires_at }
  parentShares: new Map(),     // "parent|child" -> { enabled, expires_at }
  parentLocationRequests: new Map(),
  messages: [],                // 1:1 messages
  groups: new Map(),           // id -> { id, name, created_by, created_at, members: Map(userId -> { role, joined_at }) }
  groupMessages: [],
  stories: [],
  notice: null,                // { message, timestamp }
  adminAlerts: [],
  locations: new Map(),        // userId -> latest fix
  locationHistory: new Map(),  // userId -> [{ latitude, longitude, timestamp }]
  gpsPings: [],
  emergencyPings: [],
  safeZones: new Map(),
  appRules: new Map(),         // childId -> { revision, rules: Map(pkg -> rule) }
  appCategories: new Map(),    // id -> category
  usage: new Map(),            // childId -> Map(rowId -> row)
  deviceRestrictions: new Map(), // childId -> DeviceRestrictionsDto
  deviceCommands: new Map(),   // id -> command
  routines: new Map(),         // childId -> RoutineSetDto
  webRules: new Map(),         // childId -> WebRulesDto
  webHealth: new Map(),        // childId -> report
  webActivity: new Map(),      // childId -> { batches: Set, days: Map(key -> row) }
  extraTimeSettings: new Map(), // childId -> settings
  extraTimeRequests: new Map(),
  extraTimeGrants: new Map(),
  sosEvents: new Map(),
  sosAudio: [],
  tamper: new Map(),           // childId -> { policy, report, events: [], pin, requests: Map }
  supportTickets: new Map(),
  nextTicketNumber: 1,
  faqs: [],
  release: null,               // the app update offered at /api/update/check
  calls: new Map(),
  recoveryChannels: new Map(), // channelId -> channel
  recoveryGrants: new Map(),
};

const pairKey = (a, b) => (a < b ? `${a}|${b}` : `${b}|${a}`);

const isFriend = (a, b) => store.friendships.has(pairKey(a, b));
const addFriendship = (a, b) => store.friendships.add(pairKey(a, b));
const removeFriendship = (a, b) => store.friendships.delete(pairKey(a, b));

const familyLinksOf = (userId) => [...store.familyLinks.values()]
  .filter((l) => l.guardian_id === userId || l.child_id === userId);
const linkBetween = (guardian, child) => [...store.familyLinks.values()]
  .find((l) => l.guardian_id === guardian && l.child_id === child);
const isGuardianOf = (guardian, child) => Boolean(linkBetween(guardian, child));
const guardiansOf = (child) => [...store.familyLinks.values()].filter((l) => l.child_id === child).map((l) => l.guardian_id);
const childrenOf = (guardian) => [...store.familyLinks.values()].filter((l) => l.guardian_id === guardian).map((l) => l.child_id);
const familyOf = (child) => [...store.familyLinks.values()].find((l) => l.child_id === child)?.family_id || null;

const adultLinkBetween = (a, b) => [...store.adultLinks.values()]
  .find((l) => (l.a === a && l.b === b) || (l.a === b && l.b === a));

const pairedFamily = (a, b) => isGuardianOf(a, b) || isGuardianOf(b, a);
const related = (a, b) => a !== b && (isFriend(a, b) || pairedFamily(a, b) || Boolean(adultLinkBetween(a, b)));

function relatedUsers(userId) {
  const ids = new Set();
  for (const key of store.friendships) {
    const [a, b] = key.split('|');
    if (a === userId) ids.add(b);
    if (b === userId) ids.add(a);
  }
  for (const l of store.familyLinks.values()) {
    if (l.guardian_id === userId) ids.add(l.child_id);
    if (l.child_id === userId) ids.add(l.guardian_id);
  }
  for (const l of store.adultLinks.values()) {
    if (l.a === userId) ids.add(l.b);
    if (l.b === userId) ids.add(l.a);
  }
  ids.delete(userId);
  return [...ids].filter((id) => store.users.has(id));
}

// What [viewer] may do with [contact]: the guardian capability list when viewer guards contact.
const capabilitiesOver = (viewer, contact) => (isGuardianOf(viewer, contact) ? [...GUARDIAN_CAPABILITIES] : []);

// Active consent from [sharer] letting [viewer] see the sharer's location (friend sharing).
function activeConsent(sharer, viewer) {
  const c = store.locationConsents.get(`${sharer}|${viewer}`);
  if (!c || c.state !== 'active') return null;
  if (c.expires_at && c.expires_at <= now()) return null;
  return c;
}

function activeParentShare(parent, child) {
  const s = store.parentShares.get(`${parent}|${child}`);
  if (!s || !s.enabled) return null;
  if (s.expires_at && s.expires_at <= now()) return null;
  return s;
}

// Who may see [owner]'s live location, with the lease expiry when the access is temporary.
function locationViewers(owner) {
  const viewers = new Map();
  for (const g of guardiansOf(owner)) viewers.set(g, { expires_at: null });
  for (const [key, c] of store.locationConsents) {
    const [sharer, viewer] = key.split('|');
    if (sharer === owner && activeConsent(sharer, viewer) && !viewers.has(viewer)) viewers.set(viewer, { expires_at: c.expires_at || null });
  }
  for (const [key, s] of store.parentShares) {
    const [parent, child] = key.split('|');
    if (parent === owner && activeParentShare(parent, child) && !viewers.has(child)) viewers.set(child, { expires_at: s.expires_at || null });
  }
  return viewers;
}

const canSeeLocation = (viewer, owner) => viewer === owner || locationViewers(owner).has(viewer);

function userStatus(user) {
  return user.status || 'active';
}

// UserDto as the viewer sees [user].
function userDto(user, viewerId) {
  const label = store.relationLabels.get(`${viewerId}|${user.id}`);
  const paired = viewerId ? pairedFamily(viewerId, user.id) : false;
  return {
    id: user.id,
    username: user.username,
    email: user.email,
    role: user.role,
    bio: user.bio ?? null,
    phone_number: user.phone_number ?? null,
    profile_picture_url: user.profile_picture_url ?? null,
    relation_type: label?.relation_type ?? (paired ? 'family' : (viewerId && isFriend(viewerId, user.id) ? 'friend' : null)),
    can_monitor: viewerId ? isGuardianOf(viewerId, user.id) : false,
    paired_family: paired,
    capabilities: viewerId ? capabilitiesOver(viewerId, user.id) : [],
    friend: viewerId ? isFriend(viewerId, user.id) : false,
    adult_family: viewerId ? Boolean(adultLinkBetween(viewerId, user.id)) : false,
  };
}

function userProfileDto(user, viewerId) {
  const fix = store.locations.get(user.id);
  const showLocation = fix && (viewerId === user.id || canSeeLocation(viewerId, user.id));
  return {
    id: user.id,
    username: user.username,
    email: user.email,
    role: user.role,
    bio: user.bio ?? null,
    phone_number: user.phone_number ?? null,
    is_banned: userStatus(user) === 'banned',
    is_muted: Boolean(user.is_muted),
    location: showLocation ? { latitude: fix.latitude, longitude: fix.longitude, updated_at: fix.updatedAt } : null,
    profile_picture_url: user.profile_picture_url ?? null,
    store_location_history: user.store_location_history ?? true,
  };
}

function findUserByEmail(email) {
  const wanted = String(email || '').trim().toLowerCase();
  for (const u of store.users.values()) if (u.email.toLowerCase() === wanted) return u;
  return null;
}

module.exports = {
  store, newId, now, iso, asIso, pairKey, GUARDIAN_CAPABILITIES,
  isFriend, addFriendship, removeFriendship,
  familyLinksOf, linkBetween, isGuardianOf, guardiansOf, childrenOf, familyOf, adultLinkBetween,
  pairedFamily, related, relatedUsers, capabilitiesOver, activeConsent, activeParentShare,
  locationViewers, canSeeLocation, userStatus, userDto, userProfileDto, findUserByEmail,
};
