/*
 * Shows a secure screen where a guardian can lift the phone's lock restrictions for a short time,
 * with either an offline PIN checked by GuardianRecovery.unlock or an email and password sent to
 * RecoveryApi.authorise, which can also enrol a new offline PIN. While the screen is in front,
 * LockScreenService is told a call surface is showing and the restriction overlay is hidden. Both
 * checks run on Dispatchers.IO. On success, applySuccess restores lock state, starts a sync and
 * closes the screen. On failure, the message is shown and busy is cleared so the inputs work
 * again.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chosen minutes and the entered credentials live only in Compose state, not in the saved instance
 * Bundle.
 */
class GuardianRecoveryActivity : ComponentActivity() {
    companion object {
        @Volatile var visible = false; private set
        fun open(c: Context) {
            // The signal is raised before startActivity, and a RuntimeException from the start
            // lowers it again before rethrowing, so a failed launch does not leave the flag set;
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start it.
            LockScreenService.onCallSurface(true); RestrictionEnforcer.hide()
            try { c.startActivity(Intent(c, GuardianRecoveryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (t: RuntimeException) { LockScreenService.onCallSurface(false); throw t }
        }
    }
    /**
     * Repeats what open does, so coming back from the dialer or sign-in screen shows the call
     * surface and hides the overlay again.
     */
    override fun onResume() { super.onResume(); visible = true; LockScreenService.onCallSurface(true); RestrictionEnforcer.hide() }
    /**
     * Runs whenever the dialer or sign-in screen opened from here takes the foreground, lowering
     * the call-surface signal.
     */
    override fun onPause() { super.onPause(); visible = false; LockScreenService.onCallSurface(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE blocks screenshots and hides the window content in the recents list while
        // PINs and passwords are on screen.
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent { MessagingAppTheme {
            // When owner is null, both unlock buttons stay disabled and the PIN prompt takes the
            // not-enrolled wording.
            val owner = SessionManager.enforcementOwner(this)
            var offline by remember { mutableStateOf("") }; var email by remember { mutableStateOf("") }
            var pass by remember { mutableStateOf("") }; var enrolPin by remember { mutableStateOf("") }
            var confirm by remember { mutableStateOf("") }; var enroll by remember { mutableStateOf(false) }
            // minutes starts at 15, one of the three chip values; busy disables every input while
            // a check is running.
            var minutes by remember { mutableStateOf(15) }; var busy by remember { mutableStateOf(false) }
            var error by remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
            // This local wrapper lets the coroutines call applySuccess() with no argument; inside
            // it, the one-argument call resolves to the top-level function.
            fun applySuccess() = applySuccess(this@GuardianRecoveryActivity)
            Surface { Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Guardian recovery", style = MaterialTheme.typography.headlineMedium)
                Text("Temporary access only. Routine, bedtime, daily limits and manual locks return afterwards. Account security and website filtering remain in force.")
                Text("Access duration")
                // Each chip sets minutes to its own value, so exactly one of 5, 15 or 30 is
                // selected.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { listOf(5, 15, 30).forEach { FilterChip(selected = minutes == it, onClick = { minutes = it }, label = { Text("$it min") }, enabled = !busy) } }
                Text(if (owner != null && GuardianRecovery.enrolled(this@GuardianRecoveryActivity, owner)) "Enter this phone's enrolled guardian PIN. It works offline and when the child is signed out." else "No offline PIN is enrolled. A guardian or SUPER_ADMIN must authenticate online and enrol one on this phone.")
                // Keeps digits only and caps the PIN at 12, so typing "12a3-45" stores "12345".
                OutlinedTextField(offline, { offline = it.filter(Char::isDigit).take(12) }, label = { Text("Guardian recovery PIN") }, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                Button(enabled = owner != null && !busy, onClick = {
                    if (owner != null) {
                        // The PIN is copied into a CharArray that the finally block zeroes whether
                        // unlock returns or throws.
                        busy = true; scope.launch {
                            // The PIN check runs off the main thread. unlock starts the grant
                            // before applySuccess re-applies the device lock state; on failure its
                            // message is shown and busy is reset.
                            val rejection = withContext(Dispatchers.IO) { offline.toCharArray().let { pin -> try { GuardianRecovery.unlock(this@GuardianRecoveryActivity, owner, pin, minutes) } finally { pin.fill('\u0000') } } }
                            // A null from unlock means access was granted; any string is the
                            // rejection text to show.
                            if (rejection == null) applySuccess() else { error = rejection; busy = false }
                        }
                    }
                }) { Text("Unlock with guardian PIN") }
                HorizontalDivider()
                Text("Online guardian / SUPER_ADMIN", style = MaterialTheme.typography.titleLarge)
                Text("An authorised guardian can recover this phone. A verified SUPER_ADMIN can recover any FamSafe phone. This does not sign the guardian into the child's account.")
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, enabled = !busy)
                OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Row { Checkbox(enroll, { enroll = it }, enabled = !busy); Text("Enrol or replace this phone's offline PIN") }
                if (enroll) {
                    OutlinedTextField(enrolPin, { enrolPin = it.filter(Char::isDigit).take(12) }, label = { Text("New offline recovery PIN (8–12 digits)") }, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    OutlinedTextField(confirm, { confirm = it.filter(Char::isDigit).take(12) }, label = { Text("Confirm PIN") }, enabled = !busy, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
                Button(enabled = owner != null && email.isNotBlank() && pass.isNotBlank() && !busy, onClick = {
                    if (owner != null) {
                        // Checked before busy is set, so no request is sent: "1234567" fails on
                        // length, and "12345678" with confirm "12345679" fails on mismatch.
                        if (enroll && (enrolPin.length !in 8..12 || enrolPin != confirm)) { error = "Choose and confirm an 8–12 digit PIN."; return@Button }
                        busy = true; scope.launch {
                            // runCatching turns any exception from authorise into failure;
                            // enrolPin is passed only when the checkbox is ticked, otherwise null.
                            val failure = withContext(Dispatchers.IO) { runCatching { authorise(owner, email, pass, minutes, enrolPin.takeIf { enroll }) }.exceptionOrNull() }
                            // Runs back on the composition's dispatcher after withContext, so
                            // Compose state and finish are touched off the IO thread.
                            if (failure == null) applySuccess() else { error = failure.message; busy = false }
                        }
                    }
                }) { Text(if (busy) "Verifying…" else "Verify guardian and unlock") }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Offered only when SessionManager reports no session.
                if (SessionManager.getSession(this@GuardianRecoveryActivity) == null) TextButton({ startActivity(Intent(this@GuardianRecoveryActivity, MainActivity::class.java)) }) { Text("I am SIM 1 — sign in to FamSafe") }
                // ACTION_DIAL with no data opens an empty keypad; this activity's onPause then
                // lowers the call-surface signal.
                TextButton({ startActivity(Intent(Intent.ACTION_DIAL)) }) { Text("Open phone keypad instead") }
                // Closes without granting access or calling applySuccess.
                TextButton({ finish() }) { Text("Cancel") }
            } }
        } }
    }

    /**
     * Called from the IO dispatcher and blocks it until RecoveryApi.authorise returns or throws; a
     * throw means refusal.
     */
    internal fun authorise(owner: String, email: String, password: String, minutes: Int, pin: String?) {
        RecoveryApi.authorise(this, owner, email, password, minutes, pin)
    }
}

/** Drops the lock overlay, re-applies the device lock state, syncs and closes once access is granted. */
internal fun applySuccess(activity: GuardianRecoveryActivity) {
    // finish comes last, so the activity is still a valid Context for reconcileDeviceLock and
    // RecoverySync.trigger.
    RestrictionEnforcer.hide(); RestrictionEnforcer.reconcileDeviceLock(activity); RecoverySync.trigger(activity); activity.finish()
}
