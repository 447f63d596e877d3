/*
 * Builds the screen shown after the web filter blocks a domain. It looks up the stored block
 * record for the given domain and checks that domain against the live filter policy. It then picks
 * one of three headlines: details unavailable, blocked now, or blocked earlier. Three shared flows
 * (policy changes, block-store updates and the child's extra-time state) recompose the screen when
 * they emit. A delayed effect bumps a counter when the record's time runs out, which forces a
 * fresh lookup. A pinned button at the bottom hands control back to the caller through onSafety.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.extratime.ChildExtraTimeState
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.vpn.BlockedWebsiteStore
import com.melrelia.messagingapp.vpn.Verdict
import com.melrelia.messagingapp.vpn.WebBlockNotifier
import com.melrelia.messagingapp.vpn.WebFilterController
import com.melrelia.messagingapp.vpn.WebFilterRuntime

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.delay

/**
 * The title and subtitle appear only while the current policy still blocks the recorded domain;
 * this explanation appears whenever any record resolves.
 */
const val BLOCKED_LOOKUP_EXPLANATION = "FamSafe stopped this domain from loading. Apps and background content can also contact a domain, so this record may not match the page you were viewing."
const val BLOCKED_WEBSITE_SUBTITLE = "This website is restricted by your parent or guardian."
const val BLOCKED_WEBSITE_TITLE = "FamSafe has blocked this website"

/**
 * The domain is passed unchanged to BlockedWebsiteStore.resolve on every lookup. When resolve
 * yields no record, the screen switches to its details-unavailable text and hides the request and
 * disclaimer sections.
 */
@Composable
fun WebsiteBlockedContent(
    domain: String?,
    value: Int = 0,
    onSafety: () -> Unit,
) {
    val context = LocalContext.current
    val policyChanges by WebFilterRuntime.policyChanges.collectAsState()
    val updates by BlockedWebsiteStore.updates.collectAsState()
    val rawState by ExtraTimeSync.child.collectAsState()
    // Extra-time state whose owner is set to a different user than the signed-in one is swapped
    // for a default ChildExtraTimeState, so another account's state never decides what this screen
    // offers.
    val state = rawState.takeIf { it.owner == null || it.owner == SessionManager.getUserId(context) }
        ?: ChildExtraTimeState()
    // The counter is keyed on domain, so it restarts at 0 when the domain changes. Its only job is
    // to act as a key that forces the lookup below to run again.
    var expiryTick by remember(domain) { mutableIntStateOf(0) }
    // The lookup runs again whenever any key changes: the domain, the caller's value, a
    // block-store update, an expiry tick or a policy change. The value parameter is used only as a
    // key here, so changing it forces a fresh lookup.
    val record = remember(domain, value, updates, expiryTick, policyChanges) {
        BlockedWebsiteStore.resolve(context, domain)
    }
    // Resolve the record again once its remaining time has run out.
    LaunchedEffect(record?.id) {
        // Because the effect is keyed on record?.id, a new record restarts the timer and a null
        // record starts no timer at all.
        val item = record ?: return@LaunchedEffect
        delay(BlockedWebsiteStore.remaining(item))
        // Bumping the tick invalidates the remembered lookup. If resolve then returns null, the
        // screen falls into its expired, details-unavailable state.
        expiryTick += 1
    }
    // This is evaluated on each recomposition against the policy at the current time, not against
    // the stored verdict. The == true check turns a null record into false.
    val currentlyBlocked = record?.let {
        WebFilterRuntime.policy.decide(it.domain, WebFilterController.now(context)) is Verdict.Block
    } == true

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(alabaster)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // weight(1f) gives this scrolling column all the height left after the bottom button and
        // hint, which keeps that button pinned on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .testTag("website_blocked"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Icon(
                imageVector = Icons.Outlined.Shield,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = coral,
            )
            Text("FamSafe · Website protection", color = slate, style = MaterialTheme.typography.labelLarge)
            // Worked case: a record exists but the policy now returns a verdict other than Block,
            // so the headline reads "blocked earlier".
            Text(
                text = when {
                    record == null -> "Block details unavailable"
                    currentlyBlocked -> BLOCKED_WEBSITE_TITLE
                    else -> "This website was blocked earlier"
                },
                color = obsidian,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )

            if (record == null) {
                Text(
                    "These details have expired or belong to another sign-in. Open a recent FamSafe block notice to review it.",
                    color = slate,
                )
            } else {
                if (currentlyBlocked) {
                    Text(BLOCKED_WEBSITE_SUBTITLE, color = obsidian, style = MaterialTheme.typography.bodyLarge)
                } else {
                    Text(
                        "Your rules or approved access have changed. This earlier block does not mean the website is blocked now.",
                        color = slate,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 1.dp,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(record.domain, color = obsidian, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("blocked_domain"))
                        // Only the time of day is shown, in the short style of the default locale,
                        // with no date.
                        Text("Recorded ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(record.observedAt))}", color = slate)
                        // The reason comes from the verdict stored with the record, so it can
                        // differ from the live decision made in currentlyBlocked.
                        Text(WebBlockNotifier.reasonText(record.verdict()), color = slate)
                    }
                }
                Text(BLOCKED_LOOKUP_EXPLANATION, color = slate, style = MaterialTheme.typography.bodyMedium)
            }

            // The request section appears only when a record exists and extraTimeAvailable
            // approves its subject for the filtered state.
            if (record != null && extraTimeAvailable(record.subject(), state)) {
                // canSend resolves the record again and re-checks the live policy each time it is
                // called. It therefore reports false if the record has expired or the domain is no
                // longer blocked after the screen was drawn.
                ChildExtraTimeSection(
                    context = context,
                    subject = record.subject(),
                    accessRequest = true,
                    canSend = {
                        BlockedWebsiteStore.resolve(context, domain) != null &&
                            WebFilterRuntime.policy.decide(record.domain, WebFilterController.now(context)) is Verdict.Block
                    },
                )
            } else if (record != null) {
                // This notice replaces the request section only when a record exists; with no
                // record, neither is shown.
                Text(
                    "Your guardian has turned off website access requests. You can still message them in FamSafe.",
                    color = slate,
                )
            }

            // Both disclaimers describe a request about this record, so they are tied to the
            // record existing, just like the request section.
            if (record != null) {
                Text(
                    "Approval gives temporary access to this domain and its subdomains. Other restrictions stay on. Once approved, reload the page; a cached browser error may need a retry.",
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Only the domain you request is included in the request — no page address or search terms.",
                    color = slate,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(12.dp))
        // The button sits outside the scroll area. onSafety runs with no checks, and any
        // navigation it performs is up to the caller.
        Button(
            onClick = onSafety,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .testTag("back_to_safety"),
        ) { Text("Back to FamSafe") }
        Text(
            "Opens FamSafe. Your browser may still show its own error page.",
            color = slate,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
