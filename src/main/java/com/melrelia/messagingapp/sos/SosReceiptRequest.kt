/*
 * Request body carrying one receipt stage string for an SOS.
 */
package com.melrelia.messagingapp.sos

data class SosReceiptRequest(val stage: String)
