// Support tickets and the FAQ list (loaded from the --faqs file; empty otherwise).
const { store, newId, now, iso } = require('./store');
const rt = require('./realtime');
const { fail, reply } = require('./http');
const { requireText } = require('./routes-accounts');

function ticketFor(ctx) {
  const t = store.supportTickets.get(ctx.params.id);
  if (!t || t.user_id !== ctx.user.id) fail(404, 'Ticket not found', 'NOT_FOUND');
  return t;
}

function ticketDto(t) {
  const visible = t.messages.filter((m) => !m.is_internal);
  const { messages, device_info, ...dto } = t;
  return { ...dto, message_count: visible.length, last_message_at: visible.at(-1)?.created_at ?? null };
}

function addMessage(t, role, text) {
  const message = { id: newId(), sender_role: role, message: text, is_internal: false, created_at: iso() };
  t.messages.push(message);
  t.updated_at = message.created_at;
  return message;
}

function register(router) {
  router.add('GET', 'api/support/faqs', ({ query }) => {
    const q = String(query.query || '').trim().toLowerCase();
    const limit = parseInt(query.limit, 10);
    let faqs = store.faqs.filter((f) => (!query.category || f.category === query.category)
      && (!q || `${f.question || ''} ${f.answer || ''}`.toLowerCase().includes(q)));
    if (limit > 0) faqs = faqs.slice(0, limit);
    return { faqs };
  }, { auth: 'none' });

  router.add('POST', 'api/support/tickets', ({ user, body }) => {
    const t = {
      id: newId(),
      ticket_number: store.nextTicketNumber++,
      user_id: user.id,
      subject: requireText(body.subject, 'subject'),
      category: requireText(body.category, 'category'),
      priority: requireText(body.priority, 'priority'),
      status: 'open',
      user_unread: false,
      created_at: iso(),
      updated_at: iso(),
      resolved_at: null,
      closed_at: null,
      device_info: body.device_info ?? null,
      messages: [],
    };
    const message = addMessage(t, 'user', requireText(body.message, 'message'));
    store.supportTickets.set(t.id, t);
    return reply(201, { ticket: ticketDto(t), message });
  });

  router.add('GET', 'api/support/tickets', ({ user, query }) => {
    const mine = [...store.supportTickets.values()].filter((t) => t.user_id === user.id)
      .sort((a, b) => b.updated_at.localeCompare(a.updated_at));
    const limit = Math.max(1, parseInt(query.limit, 10) || 20);
    const page = Math.max(1, parseInt(query.page, 10) || 1);
    return {
      tickets: mine.slice((page - 1) * limit, page * limit).map(ticketDto),
      total: mine.length,
      unread_count: mine.filter((t) => t.user_unread).length,
    };
  });

  router.add('GET', 'api/support/tickets/:id', (ctx) => {
    const t = ticketFor(ctx);
    t.user_unread = false;
    return { ticket: ticketDto(t), messages: t.messages.filter((m) => !m.is_internal) };
  });

  router.add('POST', 'api/support/tickets/:id/messages', (ctx) => {
    const t = ticketFor(ctx);
    if (t.status === 'closed') fail(409, 'This ticket is closed', 'TICKET_CLOSED');
    const message = addMessage(t, 'user', requireText(ctx.body.message, 'message'));
    if (t.status === 'waiting_on_user') t.status = 'open';
    return reply(201, { message, ticket: ticketDto(t) });
  });

  router.add('PATCH', 'api/support/tickets/:id', (ctx) => {
    const t = ticketFor(ctx);
    const status = ctx.body.status;
    if (status === 'resolved' && ['open', 'in_progress', 'waiting_on_user'].includes(t.status)) {
      t.status = 'resolved';
      t.resolved_at = iso();
    } else if (status === 'open' && ['resolved', 'closed'].includes(t.status)) {
      t.status = 'open';
      t.resolved_at = null;
      t.closed_at = null;
    } else if (status !== t.status) {
      fail(409, `Cannot change a ${t.status} ticket to ${status}`, 'INVALID_STATUS');
    }
    t.updated_at = iso();
    rt.emitToUser(ctx.user.id, 'support:status_changed', { ticket_id: t.id, status: t.status, at: now() });
    return { ticket: ticketDto(t) };
  });

  // Support staff's side, for local runs and tests (no sign-in): replace the FAQ list, and answer
  // a ticket, which marks it unread for its owner and tells the owner's sockets.
  router.add('PUT', 'api/support/staff/faqs', ({ body }) => {
    store.faqs = Array.isArray(body.faqs) ? body.faqs : [];
    return { faqs: store.faqs };
  }, { auth: 'none' });

  router.add('POST', 'api/support/staff/tickets/:id/reply', ({ params, body }) => {
    const t = store.supportTickets.get(params.id);
    if (!t) fail(404, 'Ticket not found', 'NOT_FOUND');
    const message = addMessage(t, 'admin', requireText(body.message, 'message'));
    t.user_unread = true;
    if (['open', 'in_progress'].includes(t.status)) t.status = 'waiting_on_user';
    rt.emitToUser(t.user_id, 'support:ticket_reply', { ticket_id: t.id, message_id: message.id, at: now() });
    return reply(201, { message, ticket: ticketDto(t) });
  }, { auth: 'none' });

  router.add('GET', 'api/support/unread-count', ({ user }) => ({
    unread_count: [...store.supportTickets.values()].filter((t) => t.user_id === user.id && t.user_unread).length,
  }));
}

module.exports = { register };
