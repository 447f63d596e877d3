/*
 * Holds one optional device label as an immutable value; null is allowed.
 */
package com.melrelia.messagingapp.tamper

data class RemovalAsk(val device_label: String?)
