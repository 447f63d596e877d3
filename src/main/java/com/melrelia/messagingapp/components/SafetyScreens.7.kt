/*
 * Renders a full-page screen telling the user that an app is paused or has extra time, built from
 * one RestrictionPresentation value and a few callbacks. Inside SafetyPage, content runs top to
 * bottom: a brand label and guardian recovery entry, a centered headline, three cards about the
 * app, the reason and the guardian, then a request area and a back button. The request area either
 * shows a caller-supplied composable or falls back to built-in feedback and a button whose label
 * and enabled state follow app.request.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Holds no state of its own. onRequest is wired only to the default button, so when requestAction
 * is shown the caller must handle requests itself.
 */
@Composable
fun AppBlockedContent(
    app: RestrictionPresentation,
    onRequest: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    canRequest: Boolean = true,
    requestAction: (@Composable () -> Unit)? = null,
) {
    SafetyPage(modifier) {
        SafetyBrand("FAMILY RULE")
        GuardianRecoveryEntry()
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(76.dp).background(blueFaint, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.SportsEsports, contentDescription = null, modifier = Modifier.size(46.dp), tint = cobalt)
            }
            // Only accessGranted picks this headline; request status is ignored, so a granted app
            // with a Pending request still reads "Extra time available".
            Text(
                if (app.accessGranted) "Extra time available" else "Time for a break",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                color = obsidian,
            )
            // The same explanation is shown again in the "Why this limit exists" card below.
            Text(
                app.explanation,
                style = MaterialTheme.typography.bodyMedium,
                color = slate,
                textAlign = TextAlign.Center,
            )
        }

        FamSafeCard(contentPadding = 12.dp, spacing = 6.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Apps, contentDescription = null, tint = cobalt)
                Column(Modifier.weight(1f)) {
                    Text(app.name, fontWeight = FontWeight.Bold)
                    Text("Managed by your family", style = MaterialTheme.typography.bodySmall, color = slate)
                }
                // The pill follows the same flag as the headline: "Allowed" when accessGranted is
                // true, otherwise "Paused".
                StatusPill(if (app.accessGranted) "Allowed" else "Paused")
            }
        }
        FamSafeCard(contentPadding = 12.dp, spacing = 6.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FamSafeIconTile(Icons.Outlined.Info, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer)
                Column(Modifier.weight(1f)) {
                    Text("Why this limit exists", fontWeight = FontWeight.Bold)
                    Text(app.explanation, style = MaterialTheme.typography.bodySmall, color = slate)
                }
            }
        }
        FamSafeCard(containerColor = blueFaint, contentPadding = 12.dp, spacing = 5.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                FamSafeIconTile(Icons.Outlined.FamilyRestroom, contentColor = cobalt)
                Column(Modifier.weight(1f)) {
                    Text("Managed by your guardian", fontWeight = FontWeight.Bold)
                    Text(
                        "Extra time can be requested without losing unsaved work in another app.",
                        style = MaterialTheme.typography.bodySmall,
                        color = slate,
                    )
                }
            }
        }

        // The custom action is used only when it is supplied and canRequest is true. If canRequest
        // is false, the default branch runs even when requestAction is given, so the user still
        // sees feedback and a disabled button.
        if (requestAction != null && canRequest) {
            requestAction()
        } else {
            RequestFeedback(app.request, app.requestDetail)
            // Pending and Approved get fixed wording. Every other status, including Sending, shows
            // the presentation's own requestLabel.
            val label = when (app.request) {
                RequestPresentation.Pending -> "Waiting for guardian"
                RequestPresentation.Approved -> "Access approved"
                else -> app.requestLabel
            }
            // enabled is false whenever canRequest is false or the request is Pending or Approved,
            // which blocks repeat requests. For example, Sending gives enabled true together with
            // loading true.
            FamSafePrimaryButton(
                label = label,
                onClick = onRequest,
                enabled = canRequest && app.request !in setOf(RequestPresentation.Pending, RequestPresentation.Approved),
                loading = app.request == RequestPresentation.Sending,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Outlined.Schedule,
            )
        }
        // This button sits outside the request branch, so it appears with both the custom action
        // and the default button.
        FamSafeSecondaryButton("Back to home", onBack, Modifier.fillMaxWidth(), icon = Icons.Outlined.Home)
    }
}
