/*
 * Snapshot of an update download's phase, progress, status text and package path.
 */
package com.melrelia.messagingapp.utils

data class OtaDownloadState(
    val phase: OtaPhase = OtaPhase.Idle,
    val progress: Float = 0f,
    val hasKnownSize: Boolean = false,
    val status: String = "",
    val apkPath: String? = null
)
