/*
 * Shows the blocking screen for a blocked app or active bedtime and decides when to let the user
 * go. A launched effect checks AppBlockManager's state and guardian recovery once a second and
 * calls onReleased when the restriction lifts. A request action sends one guardian request through
 * GuardianRestrictionRequest, and its sending, confirmed and error state become the request field
 * of the presentation. When an extra-time subject is eligible under the synced config, its section
 * goes into ScreenLockedContent during bedtime, or into AppBlockedContent otherwise.
 */
package com.melrelia.messagingapp.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.melrelia.messagingapp.components.AppBlockedContent
import com.melrelia.messagingapp.components.RequestPresentation
import com.melrelia.messagingapp.components.ScreenLockedContent
import com.melrelia.messagingapp.extratime.ExtraTimeRules
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.SessionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Single blocking surface for a blocked app or active bedtime.
 */
@Composable
fun RestrictionScreen(
    context: Context,
    appName: String,
    blockedPackage: String?,
    initialBedtimeActive: Boolean,
    onReleased: () -> Unit,
    onHome: () -> Unit,
    onEmergency: () -> Boolean,
) {
    // Starts from initialBedtimeActive, and the monitor loop then overwrites it, so the layout
    // recomposes when bedtime starts or ends.
    var bedtimeActive = remember { mutableStateOf(initialBedtimeActive) }
    val restriction by AppBlockManager.state.collectAsState()

    // collectLatest restarts the monitor on every new restriction snapshot.
    LaunchedEffect(blockedPackage) {
        // Guardian recovery is not part of this flow, so the loop reads it again on every pass
        // instead of waiting for a new snapshot.
        AppBlockManager.state.collectLatest { state ->
            while (currentCoroutineContext().isActive) {
                bedtimeActive.value = state.bedtimeActive()
                val recovering = GuardianRecovery.active(
                    context,
                    SessionManager.enforcementOwner(context),
                )
                // With no blocked package (bedtime only), guardian recovery or the end of bedtime
                // releases the screen.
                if (recovering ||
                    (blockedPackage == null && !bedtimeActive.value) ||
                    (blockedPackage != null && !state.isBlocked(blockedPackage))
                ) {
                    onReleased()
                    // This ends only the handling of the current snapshot; collection goes on, so
                    // a later snapshot starts the loop again and can call onReleased again.
                    return@collectLatest
                }
                // Re-check once a second while the restriction still applies.
                delay(1000L)
            }
        }
    }

    val scope = rememberCoroutineScope()
    val requesting = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val enforcementOwner = SessionManager.enforcementOwner(context)
    // For example, bedtime with blockedPackage "com.x" gives "downtime", while no bedtime and a
    // null package gives an empty resource.
    val requestResource = when {
        bedtimeActive.value -> "downtime"
        blockedPackage != null -> blockedPackage
        else -> ""
    }
    // Read again from stored request state whenever the owner or resource changes; with no
    // enforcement owner it starts false.
    val requestConfirmed = remember(enforcementOwner, requestResource) {
        mutableStateOf(
            enforcementOwner != null &&
                GuardianRestrictionRequest.confirmed(context, enforcementOwner, requestResource)
        )
    }

    val onRequest = {
        if (!requesting.value && !requestConfirmed.value) {
            requesting.value = true
            scope.launch {
                try {
                    GuardianRestrictionRequest.send(
                        context,
                        appName,
                        blockedPackage,
                        bedtimeActive.value,
                    )
                    requestConfirmed.value = true
                    feedback.value = null
                } catch (timeout: TimeoutCancellationException) {
                    feedback.value =
                        "Confirmation wasn't received. Check family chat before retrying; no extra time has been granted."
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    feedback.value = exception.message
                        ?: "Your request could not be confirmed. Please try again."
                } finally {
                    // Runs on success, failure and cancellation, so the button never stays stuck
                    // in Sending.
                    requesting.value = false
                }
            }
        }
    }

    val basePresentation = restrictionPresentation(appName, blockedPackage, restriction)
    val presentation = basePresentation.copy(
        request = when {
            requesting.value -> RequestPresentation.Sending
            feedback.value != null -> RequestPresentation.Error
            requestConfirmed.value -> RequestPresentation.Pending
            else -> RequestPresentation.None
        },
        requestDetail = feedback.value ?: if (requestConfirmed.value) {
            "Your request was saved in family chat. This does not grant access; your guardian must review your rules."
        } else {
            null
        },
    )
    // Observe outside remember. An Extra Time grant changes this snapshot and
    // these composables rather than requiring the user to leave the blocker.
    val extraTimeConfig = ExtraTimeSync.child.collectAsState()
    // During bedtime a fixed "bedtime" subject is used; otherwise the subject is looked up again
    // when the package or restriction snapshot changes.
    val subject = remember(bedtimeActive.value, blockedPackage, restriction) {
        if (bedtimeActive.value) {
            ExtraTimeRules.subjectFor("bedtime", null, appName, null, null, false, null, null)
        } else {
            currentSubject(blockedPackage, appName)
        }
    }
    // Stays null when there is no subject or extra time isn't available, so both layouts leave the
    // section out.
    val extraTimeContent: (@Composable () -> Unit)? = subject
        ?.takeIf { extraTimeAvailable(it, extraTimeConfig.value) }
        ?.let { eligibleSubject ->
            { ChildExtraTimeSection(context, eligibleSubject) }
        }

    if (bedtimeActive.value) {
        ScreenLockedContent(
            state = presentation,
            onRequest = onRequest,
            onEmergency = {
                if (!onEmergency()) {
                    feedback.value =
                        "Open your device's Android emergency dialler for immediate help."
                }
            },
            onBackHome = onHome,
            content = extraTimeContent,
        )
    } else {
        AppBlockedContent(
            app = presentation,
            onRequest = onRequest,
            onBack = onHome,
            requestAction = extraTimeContent,
        )
    }
}
