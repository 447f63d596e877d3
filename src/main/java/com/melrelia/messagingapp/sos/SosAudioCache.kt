package com.melrelia.messagingapp.sos

import java.io.File

/**
 * Deletes cached .m4a files in a directory once they are at least
 * [RETENTION_MS] (30 days) old.
 */
object SosAudioCache {

    /**
     * 30 days = 2,592,000,000 ms; the 30L keeps the product from overflowing Int.
     */
    const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000

    fun purge(directory: File, now: Long = System.currentTimeMillis()) {
        // A missing directory yields null and nothing is deleted; failed deletes are ignored.
        directory.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".m4a") && now - it.lastModified() >= RETENTION_MS }
            ?.forEach { it.delete() }
    }
}
