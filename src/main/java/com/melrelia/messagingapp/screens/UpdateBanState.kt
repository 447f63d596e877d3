/*
 * Writes the given ban flag into the shared state, replacing whatever value it held.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

// ── Helpers ───────────────────────────────────────────────────────────────────
fun updateBanState(isBanned: MutableState<Boolean>, newBanState: Boolean) {
    isBanned.value = newBanState
}
