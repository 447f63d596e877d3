/*
 * Releases a value by its runtime type: an AutoCloseable is closed, an ExecutorService is shut
 * down and awaited, a TypedArray is recycled, and anything else throws IllegalArgumentException.
 */
package com.melrelia.messagingapp.screens

import android.content.res.TypedArray

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal fun Any?.closeResource() {
                when (this) {
                    is AutoCloseable -> close()
                    is ExecutorService -> shutdownAndAwait()
                    is TypedArray -> recycle()
                    else -> unsupported()
                }
            }

private fun ExecutorService.shutdownAndAwait() {
    // The common pool is shared by the whole process, so it is left running.
    if (this === ForkJoinPool.commonPool()) {
        return
    }
    if (isTerminated) {
        return
    }

    // Reject new tasks, but allow already queued tasks to run.
    shutdown()
    var interrupted = false
    try {
        while (true) {
            try {
                // Blocks in one-day slices; the loop ends only once the executor has terminated.
                if (awaitTermination(1, TimeUnit.DAYS)) {
                    return
                }
            } catch (_: InterruptedException) {
                // Remember that we were interrupted and try again.
                if (!interrupted) {
                    // Only the first interrupt escalates to shutdownNow, which tries to stop
                    // running tasks and drops queued ones.
                    interrupted = true
                    shutdownNow()
                }
            }
        }
    } finally {
        // Restore the interrupt status that catching the exception cleared, so callers still see
        // it.
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }
}

private fun unsupported(): Nothing = throw IllegalArgumentException()
