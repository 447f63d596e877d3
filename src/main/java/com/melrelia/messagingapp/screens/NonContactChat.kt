/*
 * Pairs a sender's id with the username shown for that sender.
 */
package com.melrelia.messagingapp.screens

data class NonContactChat(val senderId: String, val senderUsername: String)
