/*
 * Wraps one Long policy version; data class gives value equality and copy.
 */
package com.melrelia.messagingapp.tamper

data class RemovalConsume(val policy_version: Long)
