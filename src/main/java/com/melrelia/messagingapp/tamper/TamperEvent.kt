/*
 * Holds one reported issue for an owner as a table row, keyed by a string id and stamped with
 * detectedAt.
 */
package com.melrelia.messagingapp.tamper

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "tamper_events", primaryKeys = ["id"], indices = [Index("ownerId", "detectedAt")])
data class TamperEvent(
    val id: String,
    val ownerId: String,
    val issue: String,
    val active: Boolean,
    val detectedAt: Long
)
