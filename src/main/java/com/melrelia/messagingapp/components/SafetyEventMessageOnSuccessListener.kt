package com.melrelia.messagingapp.components

import com.google.android.gms.tasks.OnSuccessListener

/** Adapts a Kotlin function to a Play services [OnSuccessListener]. */
private class SafetyEventMessageOnSuccessListener(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    /**
     * Forwards the result unchanged, including null, to the wrapped function.
     */
    override fun onSuccess(result: Any?) = function(result)
}
