/*
 * Row data for one child: id, name, battery 0–100 or null, and live presence.
 */
package com.melrelia.messagingapp.widgets

data class WidgetChild(
    val id: String,
    val name: String,
    val battery: Int?,
    val online: Boolean,
)
