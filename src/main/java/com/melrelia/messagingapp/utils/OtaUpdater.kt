/*
 * Streams an update to an output in 64 KiB chunks, reporting progress along the way. It then
 * checks the byte count against the expected total.
 */
package com.melrelia.messagingapp.utils

import java.io.InputStream
import java.io.OutputStream

fun copyUpdateDownload(
    input: InputStream,
    output: OutputStream,
    total: Long,
    onProgress: (Float, Long) -> Unit
): Long {
    val buffer = ByteArray(1024 * 64)
    var downloaded = 0L
    var reportedPercent = -1
    var reportedBytes = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        downloaded += read
        val progress = if (total > 0) (downloaded.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f) else 0f
        val pct = (progress * 100).toInt()
        // Reports when the whole percent changes or after another MiB. Unknown-size downloads keep
        // progress at 0 and still get byte updates.
        if (pct != reportedPercent || downloaded - reportedBytes >= 1024L * 1024L) {
            reportedPercent = pct
            reportedBytes = downloaded
            onProgress(progress, downloaded)
        }
    }
    // A total of 0 or less skips this check. For example, a total of 100 with 80 bytes read throws
    // IllegalStateException.
    check(total <= 0 || downloaded == total) { "Incomplete update download" }
    check(downloaded > 0) { "Empty update download" }
    return downloaded
}
