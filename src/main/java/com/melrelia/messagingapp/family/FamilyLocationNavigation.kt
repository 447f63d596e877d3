/*
 * Copies a launch intent's owner extra into a flow; intents without it leave the value unchanged.
 */
package com.melrelia.messagingapp.family

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

object FamilyLocationNavigation {
    val pendingOwner = MutableStateFlow<String?>(null)
    fun fromIntent(intent: Intent) {
        intent.getStringExtra("family_location_owner")?.let { pendingOwner.value = it }
    }
}
