package com.melrelia.messagingapp.vpn

import androidx.room.Entity

/** Contacts on one day that were counted without a domain row, once the day's domain cap was reached. */
@Entity(tableName = "web_activity_overflow", primaryKeys = ["owner", "day"])
data class WebActivityOverflow(
    val owner: String,
    val day: String,
    val contacts: Long,
)
