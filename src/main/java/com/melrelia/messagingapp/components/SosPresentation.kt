/*
 * Holds the display values for a received SOS, where every field except name has a default for
 * missing data.
 */
package com.melrelia.messagingapp.components

/**
 * Each list holds string pairs and starts empty.
 */
data class SosPresentation(
    val name: String,
    val status: String = "SOS RECEIVED",
    val time: String = "Time unavailable",
    val relationship: String? = null,
    val response: RequestPresentation = RequestPresentation.Unavailable,
    val responseDetail: String = "Responding status is unavailable. Silencing this device does not notify your family or resolve the SOS.",
    val location: String? = null,
    val activity: List<Pair<String, String>> = emptyList(),
    val headline: String? = null,
    val active: Boolean = true,
    val responders: List<Pair<String, String>> = emptyList()
)
