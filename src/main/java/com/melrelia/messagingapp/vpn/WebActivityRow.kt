package com.melrelia.messagingapp.vpn

import androidx.room.Entity

/** One owner's request and block counts for one domain on one local day. */
@Entity(tableName = "web_activity", primaryKeys = ["owner", "day", "domain"])
data class WebActivityRow(
    val owner: String,
    /** Local calendar day, yyyy-MM-dd. */
    val day: String,
    val domain: String,
    val category: String?,
    val requests: Int,
    val blocked: Int,
    val lastAt: Long,
    val tzOffsetMinutes: Int,
)
