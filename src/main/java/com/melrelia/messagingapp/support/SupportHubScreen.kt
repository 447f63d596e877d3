package com.melrelia.messagingapp.support

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeHairlineRow
import com.melrelia.messagingapp.components.FamSafePageHeading
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeSpacing
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.components.FamSafeTertiaryButton
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Help & support for the signed-in [userId]: FAQ search, a new ticket, the account's tickets and
 * a ticket's thread. A tapped support notification (SupportNavigation) opens its ticket when it
 * belongs to this account. Back leaves a sub-page first, then calls [onBack].
 */
@Composable
fun SupportHubScreen(userId: String, onBack: () -> Unit) {
    var page by remember(userId) { mutableStateOf<SupportPage>(SupportPage.Hub) }
    val request by SupportNavigation.pending.collectAsState()

    // Consumed either way, so a tap acts once; a request for another account only shows the hub.
    LaunchedEffect(request, userId) {
        val pending = request ?: return@LaunchedEffect
        SupportNavigation.consume()
        SupportNavigation.ticketFor(pending, userId)?.let { page = SupportPage.Ticket(it) }
    }
    BackHandler { if (page == SupportPage.Hub) onBack() else page = SupportPage.Hub }

    Surface(Modifier.fillMaxSize(), color = alabaster) {
        when (val current = page) {
            SupportPage.Hub -> HubPage(
                onBack = onBack,
                onFaq = { page = SupportPage.Faq(it) },
                onCreate = { page = SupportPage.Create() },
                onTicket = { page = SupportPage.Ticket(it) },
            )
            is SupportPage.Faq -> FaqPage(
                faq = current.faq,
                onBack = { page = SupportPage.Hub },
                onContact = { page = SupportPage.Create(current.faq.category) },
            )
            is SupportPage.Create -> CreatePage(
                initialCategory = current.category,
                onBack = { page = SupportPage.Hub },
                onCreated = { page = SupportPage.Ticket(it) },
            )
            is SupportPage.Ticket -> TicketPage(id = current.id, onBack = { page = SupportPage.Hub })
        }
    }
}

@Composable
private fun SupportTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = obsidian)
        }
        Text(title, color = obsidian, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HubPage(
    onBack: () -> Unit,
    onFaq: (SupportFaqDto) -> Unit,
    onCreate: () -> Unit,
    onTicket: (String) -> Unit,
) {
    val context = LocalContext.current
    val state by SupportStore.state.collectAsState()
    val query = rememberSaveable { mutableStateOf("") }
    val faqs = remember { mutableStateOf<List<Any>>(emptyList()) }
    val faqBanner = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val attempt = remember { mutableIntStateOf(0) }

    // Searches once typing pauses; a newer query cancels the one in flight.
    LaunchedEffect(query.value) {
        delay(300)
        when (val r = SupportStore.faqs(context, query.value, null)) {
            is SupportResult.Ok -> {
                faqs.value = r.value.faqs.orEmpty()
                faqBanner.value = null
            }
            is SupportResult.Failed -> faqBanner.value = r.message
        }
    }
    LaunchedEffect(attempt.intValue) {
        loading.value = true
        banner.value = (SupportStore.refreshTickets(context) as? SupportResult.Failed)?.message
        loading.value = false
    }
    // Live refresh: every ticket change reported for this account reloads the list.
    LaunchedEffect(Unit) { SupportStore.changed.collect(ListAttemptCounter(attempt)) }

    val tickets: List<Any> = state.tickets
    val faqItems = faqs.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(FamSafeSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
    ) {
        item { SupportTopBar("Help & support", onBack) }
        item { FamSafePageHeading("How can we help?", "Search the answers, or ask our team directly.") }
        item {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Search help articles") },
            )
        }
        faqBanner.value?.let { text -> item { FamSafeStatus(text, error = true) } }
        items(
            faqItems.size,
            key = ItemKeyLookup({ "faq:" + (it as SupportFaqDto).id }, faqItems),
            contentType = ItemContentTypeLookup(NullItemKey, faqItems),
        ) { index ->
            val faq = faqItems[index] as SupportFaqDto
            FaqRow(faq, onClick = { onFaq(faq) })
        }
        item {
            FamSafePrimaryButton(text = "Contact support", onClick = onCreate, modifier = Modifier.fillMaxWidth())
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = FamSafeSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Your tickets", color = obsidian, style = MaterialTheme.typography.titleMedium)
                if (state.unreadCount > 0) FamSafeTag("${state.unreadCount} new")
            }
        }
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt) }
        banner.value?.let { text ->
            item { FamSafeStatus(text, error = true, onRetry = { attempt.intValue += 1 }) }
        }
        if (state.loaded && tickets.isEmpty()) {
            item { Text("You have no support tickets yet.", color = slate, style = MaterialTheme.typography.bodyMedium) }
        }
        items(
            tickets.size,
            key = ItemKeyLookup({ "ticket:" + (it as SupportTicketDto).id }, tickets),
            contentType = ItemContentTypeLookup(NullItemKey, tickets),
        ) { index ->
            val ticket = tickets[index] as SupportTicketDto
            TicketRow(ticket, OpenTicket(onTicket, ticket))
        }
    }
}

@Composable
private fun FaqRow(faq: SupportFaqDto, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        contentColor = obsidian,
        border = BorderStroke(1.dp, designLine),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(faq.question.orEmpty(), style = MaterialTheme.typography.titleSmall)
            faq.category?.let {
                Text(SupportCatalog.categoryLabel(it), color = slate, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun TicketRow(ticket: SupportTicketDto, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        contentColor = obsidian,
        border = BorderStroke(1.dp, designLine),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    SupportCatalog.ticketLabel(ticket.ticket_number),
                    color = slate,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(ticket.subject.orEmpty(), style = MaterialTheme.typography.titleSmall)
                Text(
                    listOf(
                        SupportCatalog.statusLabel(ticket.status),
                        shortTime(ticket.last_message_at ?: ticket.updated_at ?: ticket.created_at),
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (ticket.user_unread == true) {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(cobalt, CircleShape)
                        .semantics(properties = NewReplyDescription)
                )
            }
        }
    }
}

@Composable
private fun FaqPage(faq: SupportFaqDto, onBack: () -> Unit, onContact: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(FamSafeSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
    ) {
        SupportTopBar("Help article", onBack)
        FamSafeCard {
            Text(faq.question.orEmpty(), color = obsidian, style = MaterialTheme.typography.titleMedium)
            Text(faq.answer.orEmpty(), color = obsidian, style = MaterialTheme.typography.bodyMedium)
        }
        Text("Still need help?", color = slate, style = MaterialTheme.typography.bodyMedium)
        FamSafeSecondaryButton(text = "Contact support", onClick = onContact, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ChoiceRow(options: List<Pair<String, String>>, selected: MutableState<String>, enabled: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
    ) {
        options.forEach { (id, label) ->
            FilterChip(
                selected = selected.value == id,
                onClick = { selected.value = id },
                label = { Text(label) },
                enabled = enabled,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = cobalt,
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
}

@Composable
private fun CreatePage(initialCategory: String?, onBack: () -> Unit, onCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val subject = rememberSaveable { mutableStateOf("") }
    val message = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable {
        mutableStateOf(
            initialCategory?.takeIf { id -> SupportCatalog.categories.any { it.first == id } } ?: "general_inquiry"
        )
    }
    val priority = rememberSaveable { mutableStateOf("normal") }
    val attachDiagnostics = rememberSaveable { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val banner = remember { mutableStateOf<String?>(null) }
    val valid = subject.value.trim().length >= SupportCatalog.SUBJECT_MIN && message.value.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(FamSafeSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
    ) {
        SupportTopBar("Contact support", onBack)
        banner.value?.let { FamSafeStatus(it, error = true) }
        Text("Topic", color = slate, style = MaterialTheme.typography.labelLarge)
        ChoiceRow(SupportCatalog.categories, category, enabled = !busy.value)
        Text("Priority", color = slate, style = MaterialTheme.typography.labelLarge)
        ChoiceRow(SupportCatalog.priorities, priority, enabled = !busy.value)
        OutlinedTextField(
            value = subject.value,
            onValueChange = { subject.value = it.take(SupportCatalog.SUBJECT_MAX) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !busy.value,
            label = { Text("Subject") },
            supportingText = { Text("At least ${SupportCatalog.SUBJECT_MIN} characters") },
        )
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it.take(SupportCatalog.MESSAGE_MAX) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 5,
            enabled = !busy.value,
            label = { Text("How can we help?") },
        )
        FamSafeHairlineRow(
            text = "Attach device diagnostics",
            isOn = attachDiagnostics.value,
            onToggle = { attachDiagnostics.value = it },
        )
        Text(
            "Shares " + SupportDiagnostics.fields.joinToString(", ") { it.replace('_', ' ') } +
                ". Never your location.",
            color = slate,
            style = MaterialTheme.typography.bodySmall,
        )
        FamSafePrimaryButton(
            text = "Send to support",
            onClick = {
                busy.value = true
                banner.value = null
                scope.launch {
                    val r = SupportStore.create(
                        context,
                        subject.value,
                        category.value,
                        priority.value,
                        message.value,
                        if (attachDiagnostics.value) SupportDiagnostics.collect(context) else null,
                    )
                    busy.value = false
                    when (r) {
                        is SupportResult.Ok -> r.value.ticket?.id?.let(onCreated) ?: onBack()
                        is SupportResult.Failed -> banner.value = r.message
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = valid && !busy.value,
            loading = busy.value,
        )
    }
}

@Composable
private fun TicketPage(id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember(id) { mutableStateOf<SupportTicketDetailDto?>(null) }
    val reply = rememberSaveable(id) { mutableStateOf("") }
    val busy = remember(id) { mutableStateOf(false) }
    val banner = remember(id) { mutableStateOf<String?>(null) }
    val attempt = remember(id) { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    LaunchedEffect(id, attempt.intValue) {
        when (val r = SupportStore.open(context, id)) {
            is SupportResult.Ok -> {
                detail.value = r.value
                banner.value = null
            }
            is SupportResult.Failed -> banner.value = r.message
        }
    }
    // Live refresh: a change to this ticket (a staff reply) reloads the thread.
    LaunchedEffect(id) { SupportStore.changed.filter { it == id }.collect(ListAttemptCounter(attempt)) }

    val ticket = detail.value?.ticket
    val messages: List<Any> = detail.value?.messages.orEmpty()
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    val status = ticket?.status.orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(FamSafeSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(FamSafeSpacing.md),
    ) {
        SupportTopBar(SupportCatalog.ticketLabel(ticket?.ticket_number), onBack)
        if (ticket != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    ticket.subject.orEmpty(),
                    color = obsidian,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f, fill = false),
                )
                FamSafeTag(SupportCatalog.statusLabel(ticket.status))
            }
        } else if (banner.value == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobalt)
        }
        banner.value?.let { FamSafeStatus(it, error = true, onRetry = { attempt.intValue += 1 }) }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                messages.size,
                key = ItemKeyLookup({ (it as SupportMessageDto).id }, messages),
                contentType = ItemContentTypeLookup(NullItemKey, messages),
            ) { index -> SupportMessageItem(messages, this, index) }
        }
        if (SupportStore.canResolve(status)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FamSafeSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = reply.value,
                    onValueChange = { reply.value = it.take(SupportCatalog.MESSAGE_MAX) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    placeholder = { Text("Write a reply") },
                    maxLines = 4,
                )
                IconButton(
                    onClick = {
                        busy.value = true
                        scope.launch { sendReply(context, id, reply, busy, banner, attempt) }
                    },
                    enabled = reply.value.isNotBlank() && !busy.value,
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send reply", tint = cobalt)
                }
            }
            FamSafeTertiaryButton(
                text = "Mark as resolved",
                onClick = {
                    busy.value = true
                    scope.launch { resolveTicket(context, id, busy, banner, attempt) }
                },
                enabled = !busy.value,
            )
        } else if (SupportStore.canReopen(status)) {
            Text(
                "This ticket is ${SupportCatalog.statusLabel(status).lowercase()}. Reopen it to write again.",
                color = slate,
                style = MaterialTheme.typography.bodyMedium,
            )
            FamSafeSecondaryButton(
                text = "Reopen ticket",
                onClick = {
                    busy.value = true
                    scope.launch { reopenTicket(context, id, busy, banner, attempt) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                loading = busy.value,
            )
        }
    }
}
