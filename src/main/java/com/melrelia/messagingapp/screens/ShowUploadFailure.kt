/*
 * Shows a long toast with the exception's localized message after an upload fails.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast

suspend fun showUploadFailure(
    context: Context,
    e: Exception
) {
    Toast.makeText(
        context,
        "Upload failed: ${e.localizedMessage}",
        Toast.LENGTH_LONG
    ).show()
}
