/*
 * Stages of an update download, from idle through installing or failure.
 */
package com.melrelia.messagingapp.utils

enum class OtaPhase { Idle, Downloading, Ready, Installing, Failed }
