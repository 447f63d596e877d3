/*
 * Raises the shared revision counter by one so composables reading it recompose.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableIntState

internal fun incrementRevision(revision: MutableIntState) {
    revision.intValue = revision.intValue + 1
}
