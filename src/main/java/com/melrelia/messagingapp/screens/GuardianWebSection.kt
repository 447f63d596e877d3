/*
 * Lets a guardian edit one child's website filter through a WebFilterGuardianViewModel. Every
 * control builds a changed copy of the current rules and passes the whole rules object to
 * model.save; no rule is changed locally first. While a save is in progress, all editing controls
 * are disabled, and the section below the status lines appears only once rules exist. Protection
 * health and up to ten recent activity rows follow the controls.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.vpn.WebBlockNotifier
import com.melrelia.messagingapp.vpn.WebFilterPolicy

/** Category ids a guardian can block. */
private val WEB_CATEGORIES = listOf(
    "adult", "gambling", "violence", "drugs", "vpn_proxy",
    "social_media", "streaming", "gaming", "dating", "chat",
)

/**
 * A guardian's website rules for the family member [childId]: the filter
 * switch, blocked categories and domains, protection health and recent activity.
 */
@Composable
fun GuardianWebSection(token: String, childId: String, modifier: Modifier = Modifier) {
    // The model is keyed by token, not by child, so one model serves every child for this
    // guardian. The load call below switches which child it shows.
    val model: WebFilterGuardianViewModel = viewModel(key = "web-filter:$token") { WebFilterGuardianViewModel(token) }
    val state by model.state.collectAsState()
    LaunchedEffect(childId) { model.load(childId) }
    // Both remembers are keyed by childId, so switching children clears the typed domain and its
    // error.
    var typed by remember(childId) { mutableStateOf("") }
    var typedError by remember(childId) { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("guardian_web_section"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Websites", color = obsidian, style = MaterialTheme.typography.titleMedium)
        if (state.loading) Text("Loading website rules…", color = slate)
        state.error?.let { Text(it, color = coral) }
        state.notice?.let { Text(it, color = slate) }
        // Every control below needs the rules. While they are null, only the title and the
        // loading, error and notice lines show.
        val rules = state.rules ?: return@Column
        // Disabling edits during a save stops a second change from being built on the rules that
        // the pending save is about to replace.
        val editable = !state.saving

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Website filter", color = obsidian, modifier = Modifier.weight(1f))
            // Toggling saves a copy that differs only in the enabled flag.
            Switch(
                checked = rules.enabled,
                enabled = editable,
                onCheckedChange = { model.save(childId, rules.copy(enabled = it)) },
                modifier = Modifier.testTag("web_filter_enabled"),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Allow only approved websites", color = obsidian, modifier = Modifier.weight(1f))
            // Toggling saves a copy with the new block_unknown value and every other rule
            // unchanged.
            Switch(
                checked = rules.block_unknown,
                enabled = editable,
                onCheckedChange = { model.save(childId, rules.copy(block_unknown = it)) },
            )
        }

        Text("Blocked kinds of website", color = slate, style = MaterialTheme.typography.labelLarge)
        // One chip is shown for each of the ten fixed categories. A blocked category outside this
        // list gets no chip, but it stays in the saved rules, because each click only adds or
        // removes its own category.
        for (category in WEB_CATEGORIES) {
            val blocked = category in rules.blocked_categories
            FilterChip(
                selected = blocked,
                enabled = editable,
                onClick = {
                    val next = if (blocked) rules.blocked_categories - category else rules.blocked_categories + category
                    model.save(childId, rules.copy(blocked_categories = next))
                },
                label = { Text(WebBlockNotifier.categoryName(category).replaceFirstChar { it.uppercase() }) },
                modifier = Modifier.testTag("web_category_$category"),
            )
        }

        // Only domains already in the loaded rules are listed. A newly blocked domain appears
        // after the saved rules come back into state.
        Text("Blocked websites", color = slate, style = MaterialTheme.typography.labelLarge)
        // Remove saves the rules without that one domain.
        for (domain in rules.blocked_domains) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(domain, color = obsidian, modifier = Modifier.weight(1f))
                TextButton(
                    enabled = editable,
                    onClick = { model.save(childId, rules.copy(blocked_domains = rules.blocked_domains - domain)) },
                ) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any edit clears the previous validation error.
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it; typedError = null },
                label = { Text("Website to block") },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("web_block_input"),
            )
            // Blocking needs editing to be allowed and some non-blank text typed.
            TextButton(
                enabled = editable && typed.isNotBlank(),
                onClick = {
                    val domain = runCatching { WebFilterPolicy.normaliseDomain(typed) }.getOrNull()
                    if (domain == null) {
                        // This branch runs when normalisation fails, because runCatching turns a
                        // thrown error into null. The typed text is kept so it can be corrected.
                        typedError = "That isn't a website address."
                    } else {
                        // The field is cleared for any valid domain, including one that is already
                        // blocked; in that case nothing is saved.
                        typed = ""
                        // The comparison uses the normalised form, so an already blocked domain is
                        // not added a second time.
                        if (domain !in rules.blocked_domains) {
                            model.save(childId, rules.copy(blocked_domains = rules.blocked_domains + domain))
                        }
                    }
                },
            ) { Text("Block") }
        }
        typedError?.let { Text(it, color = coral) }

        // The label uses state if present, then status, and otherwise "unknown".
        state.health?.let { health ->
            Text("Protection: ${health.state ?: health.status ?: "unknown"}", color = slate)
        }
        if (state.recent.isNotEmpty()) {
            Text("Recent activity", color = slate, style = MaterialTheme.typography.labelLarge)
            // At most the first ten rows are shown, in the order the state provides them.
            for (row in state.recent.take(10)) {
                Text("${row.domain} · ${row.total_requests} visits, ${row.total_blocked} blocked", color = obsidian)
            }
        }
    }
}
