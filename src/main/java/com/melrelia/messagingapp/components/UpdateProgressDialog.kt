/*
 * Shows a modal dialog that takes an over-the-air update from prompt through download to install,
 * driven by the OtaDownloadState passed in. When the phase is Idle, update info is present and
 * nothing has been requested, it shows the version and notes with an Update Now button that starts
 * OtaUpdater.downloadAndInstall. Otherwise it shows a progress bar, status text and, on Failed, a
 * retry button. A LaunchedEffect keyed on the phase hands the installer intent to an
 * activity-result launcher once the phase is Ready, and the launcher's callback reports the
 * outcome back to OtaUpdater.
 */
package com.melrelia.messagingapp.components

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melrelia.messagingapp.ui.theme.Alabaster
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Coral
import com.melrelia.messagingapp.ui.theme.Emerald
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import com.melrelia.messagingapp.utils.OtaDownloadState
import com.melrelia.messagingapp.utils.OtaPhase
import com.melrelia.messagingapp.utils.OtaUpdater
import com.melrelia.messagingapp.utils.UpdateInfo

/**
 * A null info never shows the update prompt; the dialog goes straight to the progress view, even
 * in the Idle phase.
 */
@Composable
internal fun UpdateProgressDialog(
    state: OtaDownloadState,
    onDismiss: () -> Unit,
    info: UpdateInfo? = null
) {
    val context = LocalContext.current
    // Tracks whether a download is running or was requested from this dialog; while set,
    // the dialog cannot be dismissed and shows progress instead of the update prompt.
    var downloadRequested by remember { mutableStateOf(state.phase == OtaPhase.Downloading) }
    // Only RESULT_OK counts as installed and closes the dialog; any other result, including the
    // user backing out, is reported as not installed and leaves the dialog open.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val installed = it.resultCode == Activity.RESULT_OK
        OtaUpdater.installationFinished(installed)
        if (installed) {
            onDismiss()
        }
    }
    // Only launch the installer when the download has completed (Ready), not while still
    // Downloading.
    LaunchedEffect(state.phase) {
        // The flag set by Update Now lasts until the phase next changes, then follows the phase:
        // true only while Downloading, so reaching Ready or Failed clears it.
        downloadRequested = state.phase == OtaPhase.Downloading
        if (state.phase == OtaPhase.Ready) {
            // A null intent launches nothing; if launch throws, the install is reported as
            // unfinished so OtaUpdater does not wait on a result that will never come.
            OtaUpdater.takeInstallerIntent(context)?.let { intent ->
                try {
                    installer.launch(intent)
                } catch (e: Exception) {
                    OtaUpdater.installationFinished(false)
                }
            }
        }
    }
    // For example, Failed with the flag cleared can be dismissed, while Downloading or Ready never
    // can, and neither can Idle right after Update Now, because the flag is still true.
    val cancellable = !downloadRequested && state.phase in setOf(OtaPhase.Idle, OtaPhase.Failed)
    Dialog(
        onDismissRequest = { if (cancellable) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = cancellable, dismissOnClickOutside = cancellable)
    ) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Obsidian.copy(alpha = 0.07f)),
            shadowElevation = 8.dp
        ) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (state.phase == OtaPhase.Idle) "Update Available" else "App Update",
                    color = Obsidian,
                    style = MaterialTheme.typography.titleLarge
                )
                // All three conditions must hold for the prompt; otherwise Idle falls through to
                // the progress view.
                if (state.phase == OtaPhase.Idle && info != null && !downloadRequested) {
                    Text(
                        "Version ${info.versionName} is ready to install.\n\n${info.releaseNotes}",
                        color = Slate
                    )
                    // The notes button appears only when OtaUpdater accepts the URL, so the same
                    // URL is never opened unchecked.
                    if (OtaUpdater.isValidReleaseNotesUrl(info.releaseNotesUrl)) {
                        TextButton(onClick = {
                            OtaUpdater.openReleaseNotes(context, info.releaseNotesUrl)
                        }) { Text("View Release Notes") }
                    }
                    // Setting the flag before starting the download hides the prompt and blocks
                    // dismissal at once, before the phase leaves Idle.
                    Button(
                        onClick = {
                            downloadRequested = true
                            OtaUpdater.downloadAndInstall(context, info.downloadUrl)
                        },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Cobalt)
                    ) {
                        Text("Update Now")
                    }
                    // Later calls onDismiss directly, so it does not depend on the cancellable
                    // check.
                    TextButton(onClick = onDismiss) { Text("Later") }
                } else {
                    val barModifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
                    // Show an indeterminate progress bar while the download size is still
                    // unknown so the UI never looks frozen.
                    if (!state.hasKnownSize && downloadRequested) {
                        LinearProgressIndicator(
                            modifier = barModifier,
                            color = Cobalt,
                            trackColor = Alabaster
                        )
                    } else {
                        // This determinate bar is also shown when the size is unknown but no
                        // download is requested, such as Ready or Failed. Clamping keeps
                        // out-of-range values on the track: 1.3 draws a full bar and -0.2 an empty
                        // one.
                        LinearProgressIndicator(
                            progress = { state.progress.coerceIn(0f, 1f) },
                            modifier = barModifier,
                            color = if (state.phase == OtaPhase.Ready) Emerald else Cobalt,
                            trackColor = Alabaster
                        )
                        // toInt truncates rather than rounds, so 0.999 shows 99% and only a
                        // clamped 1.0 shows 100%.
                        Text(
                            "${(state.progress.coerceIn(0f, 1f) * 100).toInt()}%",
                            color = Obsidian,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // Coral marks the failure message; every other phase uses Slate.
                    Text(state.status, color = if (state.phase == OtaPhase.Failed) Coral else Slate)
                    if (state.phase == OtaPhase.Failed) {
                        // The button label and its action both depend on apkPath, so they always
                        // agree on whether an install or a download is retried.
                        Button(
                            onClick = {
                                if (state.apkPath != null) {
                                    // An APK is already on disk; retry the installer without
                                    // re-downloading.
                                    OtaUpdater.retryInstallation()
                                } else {
                                    OtaUpdater.retryDownload(context)
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Cobalt)
                        ) {
                            Text(if (state.apkPath != null) "Retry Installation" else "Retry Download")
                        }
                        // Close dismisses without checking cancellable; outside this button, back
                        // and outside taps work here only once the flag is clear.
                        TextButton(onClick = onDismiss) { Text("Close") }
                    }
                }
            }
        }
    }
}
