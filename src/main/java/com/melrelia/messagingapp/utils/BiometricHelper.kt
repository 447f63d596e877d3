/*
 * Gates a guardian action behind the device's biometric or screen-lock prompt. authenticate checks
 * that a weak biometric or device credential is set up, hands the approval callback to the pending
 * approval, stores the error callback, then shows the prompt. Success goes to the pending
 * approval, and terminal errors go to the stored error callback. cancel drops both and dismisses
 * the prompt.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricHelper(private val activity: FragmentActivity) {

    private var onError: ((String) -> Unit)? = null
    private val approval = PendingGuardianApproval()

    private val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onError = null
                approval.authenticated()
            }

            // The callback is read and the field cleared before it is invoked, so an authenticate
            // call made from inside the callback keeps its newly stored error handler.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                val errorCallback = onError
                approval.cancel()
                onError = null
                errorCallback?.invoke(errString.toString())
            }

            override fun onAuthenticationFailed() {
                // Android handles retry UI; the caller only needs terminal failures.
            }
        }
    )

    fun authenticate(onError: (String) -> Unit, onApproved: () -> Unit) {
        val allowed = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

        if (BiometricManager.from(activity).canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) {
            onError("Set up a device PIN, pattern, password, or biometric in Settings to change guardian controls.")
            return
        }

        // If begin returns false, no prompt is shown and neither callback will be called.
        if (!approval.begin(onApproved)) return
        this.onError = onError

        try {
            prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Approve guardian action")
                .setSubtitle("Use your fingerprint, face, or device screen lock")
                .setAllowedAuthenticators(allowed)
                .build()
            )
        } catch (_: RuntimeException) {
            // Clears the pending approval and stored callback before reporting, so the error is
            // delivered only here.
            cancel()
            onError("Authentication is unavailable. Please try again.")
        }
    }

    fun cancel() {
        approval.cancel()
        onError = null
        prompt.cancelAuthentication()
    }
}

/**
 * Walks down ContextWrapper base contexts until a FragmentActivity is found; any other context
 * yields null.
 */
fun Context.biometricActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.biometricActivity()
    else -> null
}
