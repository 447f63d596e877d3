// Parental controls for linked children: app rules and categories, usage telemetry
// and reports, device restrictions and their commands, routines, the web filter and
// extra time. A guardian reads and writes; the child reads its own rules and reports.
const {
  store, newId, now, isGuardianOf, guardiansOf, familyOf,
} = require('./store');
const rt = require('./realtime');
const { fail, reply } = require('./http');
const { OK, requireText } = require('./routes-accounts');

const EXTRA_TIME_KINDS = ['app', 'category', 'app_limit', 'device_limit', 'routine', 'routine_lock', 'manual_lock', 'website', 'web_category'];
const SCOPE_OF_KIND = {
  app: 'app', app_limit: 'app', category: 'category', device_limit: 'device_allowance', routine: 'routine',
  routine_lock: 'routine_lock', manual_lock: 'manual_lock', website: 'website', web_category: 'web_category',
};
// The category ids the app's guardian screen offers (GuardianWebSection).
const WEB_CATEGORIES = ['adult', 'gambling', 'violence', 'drugs', 'vpn_proxy', 'social_media', 'streaming', 'gaming', 'dating', 'chat'];

const localDate = (ms = now()) => {
  const d = new Date(ms);
  return `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
};
const lastDays = (n) => Array.from({ length: n }, (_, i) => localDate(now() - (n - 1 - i) * 86400000));

function child(ctx, { write } = {}) {
  const id = ctx.params.id;
  if (!store.users.has(id)) fail(404, 'User not found', 'NOT_FOUND');
  if (isGuardianOf(ctx.user.id, id)) return id;
  if (!write && ctx.user.id === id) return id;
  fail(403, write ? 'Only a linked guardian can change this' : 'No access to this child', 'FORBIDDEN');
  return id;
}

// ── App rules ──────────────────────────────────────────────────────────────
function rulesOf(childId) {
  if (!store.appRules.has(childId)) store.appRules.set(childId, { revision: 0, rules: new Map() });
  return store.appRules.get(childId);
}

function ruleFor(childId, pkg) {
  const set = rulesOf(childId);
  if (!set.rules.has(pkg)) set.rules.set(pkg, { package_name: pkg, app_name: null, is_blocked: false, daily_limit_minutes: null, category_id: null });
  return set.rules.get(pkg);
}

function ruleDto(rule) {
  const category = rule.category_id ? store.appCategories.get(rule.category_id) : null;
  return {
    package_name: rule.package_name,
    app_name: rule.app_name,
    is_blocked: rule.is_blocked,
    daily_limit_minutes: rule.daily_limit_minutes,
    category_id: category ? category.id : null,
    category: category ? category.name : null,
    category_blocked: category ? category.is_blocked : false,
    daily_time_limit_minutes: rule.daily_limit_minutes,
  };
}

function knownPackages(childId) {
  const pkgs = new Set(rulesOf(childId).rules.keys());
  for (const row of (store.usage.get(childId) || new Map()).values()) pkgs.add(row.package_name);
  return [...pkgs].sort();
}

function rulesChanged(childId, extra = {}) {
  rulesOf(childId).revision += 1;
  rt.emitToUser(childId, 'apps:rules_changed', { target_user: childId, revision: rulesOf(childId).revision, ...extra });
}

const categoryDto = (c) => ({ id: c.id, family_id: c.family_id, name: c.name, is_blocked: c.is_blocked, daily_limit_minutes: c.daily_limit_minutes });

function categoryOf(ctx, childId) {
  const c = store.appCategories.get(ctx.params.category);
  if (!c || c.child_id !== childId) fail(404, 'Category not found', 'NOT_FOUND');
  return c;
}

// ── Commands (device restrictions, routines, web rules) ────────────────────
function newCommand(childId, kind, desired) {
  const command = {
    id: newId(), child_id: childId, kind, state: 'queued', desired,
    created_at: now(), expires_at: now() + 24 * 3600 * 1000,
    delivered_at: null, applied_at: null, failed_at: null, failure_code: null,
  };
  store.deviceCommands.set(command.id, command);
  return command;
}

const commandsOf = (childId, kind) => [...store.deviceCommands.values()]
  .filter((c) => c.child_id === childId && c.kind === kind).sort((a, b) => a.created_at - b.created_at);

function commandDto(c) {
  if (!c) return null;
  if (c.state !== 'applied' && c.state !== 'failed' && c.expires_at <= now()) c.state = 'expired';
  return {
    id: c.id, kind: c.kind, state: c.state, desired: c.desired, created_at: c.created_at, expires_at: c.expires_at,
    delivered_at: c.delivered_at, applied_at: c.applied_at, failed_at: c.failed_at, failure_code: c.failure_code,
  };
}

const latestOf = (childId, kind) => commandDto(commandsOf(childId, kind).at(-1));
const lastAppliedOf = (childId, kind) => commandDto(commandsOf(childId, kind).filter((c) => c.state === 'applied').at(-1));

// ── Extra time ─────────────────────────────────────────────────────────────
const DEFAULT_SETTINGS = {
  durations: [5, 10, 15, 30, 60], max_minutes: 60, allow_custom: true, allowed_kinds: EXTRA_TIME_KINDS,
  cooldown_minutes: 5, notify: true,
};
const settingsOf = (childId) => store.extraTimeSettings.get(childId) || { ...DEFAULT_SETTINGS };

function grantDto(g) {
  if (!g) return null;
  if (g.state === 'active' && g.ends_at <= now()) g.state = 'expired';
  return { ...g };
}

function requestDto(r) {
  if (r.state === 'pending' && r.expires_at <= now()) r.state = 'expired';
  return {
    ...r,
    child_name: store.users.get(r.child_id)?.username ?? null,
    grant: r.grant_id ? grantDto(store.extraTimeGrants.get(r.grant_id)) : null,
  };
}

function extraTimeView(childId) {
  const requests = [...store.extraTimeRequests.values()].filter((r) => r.child_id === childId).map(requestDto);
  const grants = [...store.extraTimeGrants.values()].filter((g) => g.child_id === childId).map(grantDto)
    .map(({ child_id, ...g }) => g);
  return { server_time: now(), settings: settingsOf(childId), requests, grants };
}

function extraRequest(ctx) {
  const r = store.extraTimeRequests.get(ctx.params.id);
  if (!r || !(r.child_id === ctx.user.id || isGuardianOf(ctx.user.id, r.child_id))) fail(404, 'Request not found', 'NOT_FOUND');
  return r;
}

function register(router) {
  // ── App rules and categories ───────────────────────────────────────────
  router.add('GET', 'api/children/:id/apps', (ctx) => {
    const id = child(ctx);
    return knownPackages(id).map((pkg) => ruleDto(ruleFor(id, pkg)));
  });

  router.add('PUT', 'api/children/:id/apps', (ctx) => {
    const id = child(ctx, { write: true });
    const rule = ruleFor(id, requireText(ctx.body.package_name, 'package_name'));
    if (typeof ctx.body.is_blocked === 'boolean') rule.is_blocked = ctx.body.is_blocked;
    rule.daily_limit_minutes = Number.isInteger(ctx.body.daily_limit_minutes) ? ctx.body.daily_limit_minutes : null;
    rulesChanged(id);
    return ruleDto(rule);
  });

  router.add('PATCH', 'api/children/:id/apps', (ctx) => {
    const id = child(ctx, { write: true });
    const rule = ruleFor(id, requireText(ctx.body.package_name, 'package_name'));
    if ('daily_time_limit_minutes' in ctx.body) {
      const minutes = ctx.body.daily_time_limit_minutes;
      if (minutes !== null && !(Number.isInteger(minutes) && minutes >= 0 && minutes <= 1440)) fail(400, 'daily_time_limit_minutes must be 0..1440 or null', 'VALIDATION_ERROR');
      rule.daily_limit_minutes = minutes;
    }
    rulesOf(id).revision += 1;
    rt.emitToUser(id, 'apps:limits_update', { target_user: id, package_name: rule.package_name, daily_limit_minutes: rule.daily_limit_minutes });
    return ruleDto(rule);
  });

  router.add('GET', 'api/children/:id/app-categories', (ctx) => {
    const id = child(ctx);
    return [...store.appCategories.values()].filter((c) => c.child_id === id).map(categoryDto);
  });

  router.add('POST', 'api/children/:id/app-categories', (ctx) => {
    const id = child(ctx, { write: true });
    const c = {
      id: newId(), child_id: id, family_id: familyOf(id) || id, name: requireText(ctx.body.name, 'name'),
      is_blocked: false, daily_limit_minutes: null,
    };
    store.appCategories.set(c.id, c);
    return reply(201, categoryDto(c));
  });

  router.add('PUT', 'api/children/:id/app-categories/:category', (ctx) => {
    const id = child(ctx, { write: true });
    const c = categoryOf(ctx, id);
    c.name = requireText(ctx.body.name, 'name');
    c.is_blocked = ctx.body.blocked === true;
    c.daily_limit_minutes = Number.isInteger(ctx.body.daily_limit_minutes) ? ctx.body.daily_limit_minutes : null;
    rulesChanged(id);
    return categoryDto(c);
  });

  router.add('PATCH', 'api/children/:id/app-categories/:category', (ctx) => {
    const id = child(ctx, { write: true });
    const c = categoryOf(ctx, id);
    if (typeof ctx.body.is_blocked === 'boolean') c.is_blocked = ctx.body.is_blocked;
    if (typeof ctx.body.name === 'string' && ctx.body.name.trim()) c.name = ctx.body.name.trim();
    rulesChanged(id);
    return categoryDto(c);
  });

  router.add('DELETE', 'api/children/:id/app-categories/:category', (ctx) => {
    const id = child(ctx, { write: true });
    const c = categoryOf(ctx, id);
    store.appCategories.delete(c.id);
    for (const rule of rulesOf(id).rules.values()) if (rule.category_id === c.id) rule.category_id = null;
    rulesChanged(id);
    return OK;
  });

  router.add('POST', 'api/children/:id/app-categories/assign', (ctx) => {
    const id = child(ctx, { write: true });
    const packages = Array.isArray(ctx.body.package_names) ? ctx.body.package_names : [];
    const categoryId = ctx.body.category_id ?? null;
    if (categoryId !== null) {
      const c = store.appCategories.get(categoryId);
      if (!c || c.child_id !== id) fail(404, 'Category not found', 'NOT_FOUND');
    }
    for (const pkg of packages) ruleFor(id, pkg).category_id = categoryId;
    rulesChanged(id);
    return OK;
  });

  router.add('GET', 'api/users/:id/app-rules', (ctx) => {
    const id = child(ctx);
    const set = rulesOf(id);
    return { revision: set.revision, rules: [...set.rules.values()].map(ruleDto) };
  });

  // ── Usage ──────────────────────────────────────────────────────────────
  router.add('POST', 'api/users/:id/usage-telemetry', (ctx) => {
    if (ctx.params.id !== ctx.user.id) fail(403, 'Only the device owner uploads its usage', 'FORBIDDEN');
    const rows = Array.isArray(ctx.body) ? ctx.body : [];
    if (!store.usage.has(ctx.user.id)) store.usage.set(ctx.user.id, new Map());
    const mine = store.usage.get(ctx.user.id);
    let updated = 0;
    for (const row of rows) {
      if (!row || !row.id || !row.package_name || mine.has(row.id)) continue;
      mine.set(row.id, {
        id: row.id, package_name: row.package_name, usage_minutes: Number(row.usage_minutes) || 0,
        recorded_at: Number(row.recorded_at) || now(), usage_date: row.usage_date || localDate(),
      });
      updated += 1;
    }
    ctx.user.last_usage_sync_at = now();
    return { success: true, updated };
  });

  function usageReport(id) {
    const days = lastDays(7);
    const today = days.at(-1);
    const yesterday = days.at(-2);
    const rows = [...(store.usage.get(id) || new Map()).values()];
    const perApp = new Map();
    const totals = Object.fromEntries(days.map((d) => [d, 0]));
    for (const row of rows) {
      if (!days.includes(row.usage_date)) continue;
      if (!perApp.has(row.package_name)) perApp.set(row.package_name, Object.fromEntries(days.map((d) => [d, 0])));
      perApp.get(row.package_name)[row.usage_date] += row.usage_minutes;
      totals[row.usage_date] += row.usage_minutes;
    }
    const round = (v) => Math.round(v);
    const limit = store.deviceRestrictions.get(id)?.daily_screen_time_minutes ?? null;
    const apps = [...new Set([...perApp.keys(), ...rulesOf(id).rules.keys()])].map((pkg) => {
      const dto = ruleDto(ruleFor(id, pkg));
      const byDay = perApp.get(pkg) || Object.fromEntries(days.map((d) => [d, 0]));
      const todayMinutes = round(byDay[today]);
      return {
        package_name: pkg, app_name: dto.app_name, category: dto.category, category_blocked: dto.category_blocked,
        is_blocked: dto.is_blocked, daily_limit_minutes: dto.daily_limit_minutes, today_minutes: todayMinutes,
        yesterday_minutes: round(byDay[yesterday]), week_minutes: round(Object.values(byDay).reduce((a, b) => a + b, 0)),
        remaining_minutes: dto.daily_limit_minutes == null ? null : Math.max(0, dto.daily_limit_minutes - todayMinutes),
        by_day: Object.fromEntries(Object.entries(byDay).map(([d, v]) => [d, round(v)])),
      };
    });
    const categories = new Map();
    for (const app of apps) {
      if (!app.category) continue;
      const c = categories.get(app.category) || { name: app.category, today_minutes: 0, week_minutes: 0 };
      c.today_minutes += app.today_minutes;
      c.week_minutes += app.week_minutes;
      categories.set(app.category, c);
    }
    const todayMinutes = round(totals[today]);
    return {
      reference_date: today,
      days,
      last_sync_at: store.users.get(id)?.last_usage_sync_at ?? null,
      device: {
        daily_limit_minutes: limit,
        totals: Object.fromEntries(Object.entries(totals).map(([d, v]) => [d, round(v)])),
        today_minutes: todayMinutes,
        remaining_minutes: limit == null ? null : Math.max(0, limit - todayMinutes),
      },
      apps,
      categories: [...categories.values()],
    };
  }

  router.add('GET', 'api/children/:id/usage-report', (ctx) => usageReport(child(ctx)));

  router.add('GET', 'api/children/:id/daily-digest', (ctx) => {
    const id = child(ctx);
    const report = usageReport(id);
    if (!report.apps.some((a) => a.today_minutes > 0)) return { summary_text: null };
    const top = [...report.apps].sort((a, b) => b.today_minutes - a.today_minutes).filter((a) => a.today_minutes > 0).slice(0, 3);
    const name = store.users.get(id).username;
    return {
      summary_text: `${name}: ${report.device.today_minutes} min of screen time today. `
        + `Most used: ${top.map((a) => `${a.app_name || a.package_name} (${a.today_minutes} min)`).join(', ')}.`,
    };
  });

  // ── Device restrictions and commands ───────────────────────────────────
  router.add('GET', 'api/users/:id/device-restrictions', (ctx) => ({ rules: store.deviceRestrictions.get(child(ctx)) || null }));

  router.add('PUT', 'api/users/:id/device-restrictions', (ctx) => {
    const id = child(ctx, { write: true });
    const b = ctx.body;
    const rules = {
      daily_screen_time_minutes: Number.isInteger(b.daily_screen_time_minutes) ? b.daily_screen_time_minutes : null,
      is_manually_locked: b.is_manually_locked === true,
      bedtime_start: b.bedtime_start ?? null,
      bedtime_end: b.bedtime_end ?? null,
      guardian_id: ctx.user.id,
      user_id: id,
    };
    store.deviceRestrictions.set(id, rules);
    const command = newCommand(id, 'device_restrictions', rules);
    rt.emitToUser(id, 'device:restriction_update', { ...rules, command_id: command.id });
    return rules;
  });

  router.add('GET', 'api/users/:id/device-commands/latest', (ctx) => {
    const id = child(ctx);
    return { latest: latestOf(id, 'device_restrictions'), last_applied: lastAppliedOf(id, 'device_restrictions') };
  });

  router.add('POST', 'api/device-commands/:id/ack', ({ user, params, body }) => {
    const c = store.deviceCommands.get(params.id);
    if (!c || c.child_id !== user.id) fail(404, 'Command not found', 'NOT_FOUND');
    const stage = body.stage;
    if (!['delivered', 'applied', 'failed'].includes(stage)) fail(400, 'stage must be delivered, applied or failed', 'VALIDATION_ERROR');
    if (c.state === 'applied' && stage !== 'applied') return { ok: true, command: commandDto(c) };
    if (stage === 'delivered') c.delivered_at = c.delivered_at || now();
    if (stage === 'applied') { c.applied_at = now(); c.failure_code = null; }
    if (stage === 'failed') { c.failed_at = now(); c.failure_code = body.failure_code ?? null; }
    c.state = stage;
    c.reported = body.reported ?? null;
    if (c.kind === 'web_rules' && stage === 'applied') {
      const rules = store.webRules.get(c.child_id);
      if (rules) rules.applied_rule_version = c.desired?.rule_version ?? null;
    }
    return { ok: true, command: commandDto(c) };
  });

  // ── Routines ───────────────────────────────────────────────────────────
  const routineSet = (id) => store.routines.get(id) || { version: 0, timezone: 'device', routines: [], updated_at: null };
  const routineView = (id) => ({ ...routineSet(id), command: latestOf(id, 'routine'), last_applied: lastAppliedOf(id, 'routine') });

  router.add('GET', 'api/users/:id/routines', (ctx) => routineView(child(ctx)));

  router.add('PUT', 'api/users/:id/routines', (ctx) => {
    const id = child(ctx, { write: true });
    const current = routineSet(id);
    if (Number(ctx.body.base_version) !== current.version) {
      fail(409, 'Routines changed since they were loaded', 'VERSION_CONFLICT', { current: routineView(id) });
    }
    if (!Array.isArray(ctx.body.routines)) fail(400, 'routines must be a list', 'VALIDATION_ERROR');
    const next = { version: current.version + 1, timezone: requireText(ctx.body.timezone, 'timezone'), routines: ctx.body.routines, updated_at: now() };
    store.routines.set(id, next);
    const command = newCommand(id, 'routine', { routine_version: next.version, needs_overlay: false, needs_usage: false, needs_foreground: false });
    rt.emitToUser(id, 'routines:updated', { user_id: id, version: next.version, command_id: command.id });
    return { ...routineView(id), operationId: command.id };
  });

  // ── Web filter ─────────────────────────────────────────────────────────
  router.add('GET', 'api/web-filter/categories', () => ({
    categories: WEB_CATEGORIES.map((id) => ({
      id, name: id.split('_').map((w) => w[0].toUpperCase() + w.slice(1)).join(' '), description: null, defaultBlocked: false,
    })),
  }));

  const webRulesOf = (id) => store.webRules.get(id) || {
    child_id: id, version: 0, enabled: false, blocked_categories: [], blocked_domains: [], allowed_domains: [], block_unknown: false, updated_at: null,
  };
  const webRulesView = (id) => {
    const { applied_rule_version, ...rules } = webRulesOf(id);
    return { ...rules, command: latestOf(id, 'web_rules'), last_applied: lastAppliedOf(id, 'web_rules') };
  };

  router.add('GET', 'api/children/:id/web-rules', (ctx) => webRulesView(child(ctx)));

  router.add('PUT', 'api/children/:id/web-rules', (ctx) => {
    const id = child(ctx, { write: true });
    const current = webRulesOf(id);
    const b = ctx.body;
    if (Number(b.base_version) !== current.version) fail(409, 'Web rules changed since they were loaded', 'VERSION_CONFLICT', { rules: webRulesView(id) });
    const list = (v) => (Array.isArray(v) ? v.map(String) : []);
    const next = {
      ...current, version: current.version + 1, enabled: b.enabled === true, blocked_categories: list(b.blocked_categories),
      blocked_domains: list(b.blocked_domains), allowed_domains: list(b.allowed_domains), block_unknown: b.block_unknown === true, updated_at: now(),
    };
    store.webRules.set(id, next);
    const command = newCommand(id, 'web_rules', { rule_version: next.version, web_rules_version: next.version, enabled: next.enabled });
    rt.emitToUser(id, 'web_rules:updated', { child_id: id, version: next.version, command_id: command.id });
    return { rules: webRulesView(id), command: commandDto(command) };
  });

  router.add('POST', 'api/children/:id/web-protection/health', (ctx) => {
    if (ctx.params.id !== ctx.user.id) fail(403, 'Only the device owner reports its health', 'FORBIDDEN');
    store.webHealth.set(ctx.user.id, { ...ctx.body, received_at: now() });
    return OK;
  });

  router.add('GET', 'api/children/:id/web-protection', (ctx) => {
    const id = child(ctx);
    const report = store.webHealth.get(id);
    const applied = webRulesOf(id).applied_rule_version ?? null;
    if (!report) return { state: null, stale: true, applied_rule_version: applied };
    return {
      state: report.state, status: report.state, since: report.since, checked_at: report.checked_at, rules_version: report.rules_version,
      applied_rule_version: applied, always_on: report.always_on, lockdown: report.lockdown, private_dns: report.private_dns,
      private_dns_mode: report.private_dns, stale: now() - report.received_at > 15 * 60 * 1000, last_heartbeat_at: report.received_at,
      detail: report.detail, details: report.details || {},
    };
  });

  router.add('POST', 'api/children/:id/web-activity/sync', (ctx) => {
    if (ctx.params.id !== ctx.user.id) fail(403, 'Only the device owner uploads its activity', 'FORBIDDEN');
    const batchId = ctx.req.headers['idempotency-key'] || ctx.body.batch_id || null;
    if (!store.webActivity.has(ctx.user.id)) store.webActivity.set(ctx.user.id, { batches: new Set(), days: new Map() });
    const log = store.webActivity.get(ctx.user.id);
    const days = Array.isArray(ctx.body.days) ? ctx.body.days : [];
    if (batchId && log.batches.has(batchId)) return { batch_id: batchId, duplicate: true, accepted: 0, synced: 0 };
    let accepted = 0;
    for (const d of days) {
      if (!d || !d.day) continue;
      const key = `${d.day}|${d.domain ?? ''}`;
      const row = log.days.get(key) || { day: d.day, domain: d.domain ?? null, category: d.category ?? null, requests: 0, blocked: 0, last_contacted_at: null };
      row.requests += Number(d.requests) || 0;
      row.blocked += Number(d.blocked) || 0;
      row.category = d.category ?? row.category;
      row.last_contacted_at = Math.max(row.last_contacted_at || 0, Number(d.last_contacted_at) || 0) || null;
      log.days.set(key, row);
      accepted += 1;
    }
    if (batchId) log.batches.add(batchId);
    return { batch_id: batchId, duplicate: false, accepted, synced: accepted };
  });

  router.add('GET', 'api/children/:id/web-activity', (ctx) => {
    const id = child(ctx);
    const wanted = new Set(lastDays(Math.max(1, Math.min(90, parseInt(ctx.query.days, 10) || 1))));
    const summary = new Map();
    for (const row of (store.webActivity.get(id)?.days || new Map()).values()) {
      if (!row.domain || !wanted.has(row.day)) continue;
      const s = summary.get(row.domain) || { domain: row.domain, category: row.category, total_requests: 0, total_blocked: 0, last_contacted_at: null, days_active: 0 };
      s.total_requests += row.requests;
      s.total_blocked += row.blocked;
      s.last_contacted_at = Math.max(s.last_contacted_at || 0, row.last_contacted_at || 0) || null;
      s.days_active += 1;
      summary.set(row.domain, s);
    }
    return { activity: [...summary.values()].sort((a, b) => b.total_requests - a.total_requests) };
  });

  // ── Extra time ─────────────────────────────────────────────────────────
  router.add('POST', 'api/extra-time/requests', ({ user, body }) => {
    if (guardiansOf(user.id).length === 0) fail(403, 'No guardian to ask', 'NO_GUARDIAN');
    const settings = settingsOf(user.id);
    const clientId = requireText(body.client_request_id, 'client_request_id');
    const existing = [...store.extraTimeRequests.values()].find((r) => r.child_id === user.id && r.client_request_id === clientId);
    if (existing) return { ...requestDto(existing), duplicate: true };
    if (!settings.allowed_kinds.includes(body.kind)) fail(400, 'This kind of request is not allowed', 'KIND_NOT_ALLOWED');
    const minutes = Number(body.minutes);
    if (!Number.isInteger(minutes) || minutes < 1 || minutes > settings.max_minutes) fail(400, `minutes must be 1..${settings.max_minutes}`, 'VALIDATION_ERROR');
    const lastDeclined = [...store.extraTimeRequests.values()]
      .filter((r) => r.child_id === user.id && r.state === 'declined').sort((a, b) => b.decided_at - a.decided_at)[0];
    const wait = lastDeclined ? lastDeclined.decided_at + settings.cooldown_minutes * 60000 - now() : 0;
    if (wait > 0) fail(429, 'Please wait before asking again', 'COOLDOWN', { retry_after_seconds: Math.ceil(wait / 1000) });
    const target = body.target && typeof body.target === 'object' ? body.target : null;
    const r = {
      id: newId(), client_request_id: clientId, child_id: user.id, kind: body.kind, scope: SCOPE_OF_KIND[body.kind] ?? null,
      target, blocking_reasons: Array.isArray(body.blocking_reasons) ? body.blocking_reasons : [], requested_minutes: minutes,
      reason: body.reason ?? null, state: 'pending', created_at: now(), expires_at: now() + 15 * 60000, decided_at: null,
      decided_by_name: null, approved_minutes: null, grant_id: null, decision_key: null,
    };
    store.extraTimeRequests.set(r.id, r);
    rt.emitToUsers(guardiansOf(user.id), 'extra_time:request', { id: r.id });
    return reply(201, requestDto(r));
  });

  router.add('GET', 'api/extra-time/requests', ({ user }) => [...store.extraTimeRequests.values()]
    .filter((r) => isGuardianOf(user.id, r.child_id)).map(requestDto).filter((r) => r.state === 'pending'));

  router.add('GET', 'api/extra-time/requests/:id', (ctx) => requestDto(extraRequest(ctx)));

  router.add('POST', 'api/extra-time/requests/:id/decide', (ctx) => {
    const r = extraRequest(ctx);
    if (!isGuardianOf(ctx.user.id, r.child_id)) fail(403, 'Only a guardian decides', 'FORBIDDEN');
    const { decision, decision_key: key } = ctx.body;
    if (r.decision_key && r.decision_key === key) return requestDto(r);
    if (requestDto(r).state !== 'pending') fail(409, `Request is ${r.state}`, 'NOT_PENDING', { state: r.state });
    if (!['approve', 'decline'].includes(decision)) fail(400, 'decision must be approve or decline', 'VALIDATION_ERROR');
    r.decision_key = key ?? null;
    r.decided_at = now();
    r.decided_by_name = ctx.user.username;
    if (decision === 'approve') {
      const minutes = Number.isInteger(ctx.body.minutes) && ctx.body.minutes > 0 ? ctx.body.minutes : r.requested_minutes;
      const grant = {
        id: newId(), child_id: r.child_id, request_id: r.id, scope: r.scope, target: r.target, minutes,
        starts_at: now(), ends_at: now() + minutes * 60000, revoked_at: null, state: 'active', delivery: 'pending', failure_code: null,
      };
      store.extraTimeGrants.set(grant.id, grant);
      r.state = 'approved';
      r.approved_minutes = minutes;
      r.grant_id = grant.id;
    } else {
      r.state = 'declined';
    }
    rt.emitToUser(r.child_id, 'extra_time:updated', { request_id: r.id });
    rt.emitToUsers(guardiansOf(r.child_id), 'extra_time:request_updated', { id: r.id });
    return requestDto(r);
  });

  router.add('POST', 'api/extra-time/requests/:id/cancel', (ctx) => {
    const r = extraRequest(ctx);
    if (r.child_id !== ctx.user.id) fail(403, 'Only the child cancels its request', 'FORBIDDEN');
    if (requestDto(r).state !== 'pending') fail(409, `Request is ${r.state}`, 'NOT_PENDING', { state: r.state });
    r.state = 'cancelled';
    rt.emitToUsers(guardiansOf(r.child_id), 'extra_time:request_updated', { id: r.id });
    return requestDto(r);
  });

  router.add('GET', 'api/extra-time/mine', ({ user }) => extraTimeView(user.id));

  router.add('POST', 'api/extra-time/grants/:id/ack', ({ user, params, body }) => {
    const g = store.extraTimeGrants.get(params.id);
    if (!g || g.child_id !== user.id) fail(404, 'Grant not found', 'NOT_FOUND');
    if (!['delivered', 'applied', 'failed'].includes(body.stage)) fail(400, 'stage must be delivered, applied or failed', 'VALIDATION_ERROR');
    g.delivery = body.stage;
    g.failure_code = body.stage === 'failed' ? body.failure_code ?? null : null;
    rt.emitToUsers(guardiansOf(user.id), 'extra_time:request_updated', { id: g.request_id });
    const { child_id, ...dto } = grantDto(g);
    return dto;
  });

  router.add('POST', 'api/extra-time/grants/:id/revoke', ({ user, params }) => {
    const g = store.extraTimeGrants.get(params.id);
    if (!g || !isGuardianOf(user.id, g.child_id)) fail(404, 'Grant not found', 'NOT_FOUND');
    if (g.state === 'active') { g.state = 'revoked'; g.revoked_at = now(); }
    rt.emitToUser(g.child_id, 'extra_time:updated', { grant_id: g.id });
    rt.emitToUsers(guardiansOf(g.child_id), 'extra_time:request_updated', { id: g.request_id });
    const { child_id, ...dto } = grantDto(g);
    return dto;
  });

  router.add('GET', 'api/users/:id/extra-time', (ctx) => {
    const id = child(ctx);
    return extraTimeView(id);
  });

  router.add('PUT', 'api/users/:id/extra-time/settings', (ctx) => {
    const id = child(ctx, { write: true });
    const b = ctx.body;
    const current = settingsOf(id);
    const next = {
      durations: Array.isArray(b.durations) ? b.durations.filter(Number.isInteger) : current.durations,
      max_minutes: Number.isInteger(b.max_minutes) ? b.max_minutes : current.max_minutes,
      allow_custom: typeof b.allow_custom === 'boolean' ? b.allow_custom : current.allow_custom,
      allowed_kinds: Array.isArray(b.allowed_kinds) ? b.allowed_kinds.filter((k) => EXTRA_TIME_KINDS.includes(k)) : current.allowed_kinds,
      cooldown_minutes: Number.isInteger(b.cooldown_minutes) ? b.cooldown_minutes : current.cooldown_minutes,
      notify: typeof b.notify === 'boolean' ? b.notify : current.notify,
    };
    store.extraTimeSettings.set(id, next);
    rt.emitToUser(id, 'extra_time:updated', { settings: true });
    return next;
  });
}

module.exports = { register };
