package com.melrelia.messagingapp.utils

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/**
 * Suspends until the Play services task completes; a failed task throws its exception.
 */
suspend fun <T> Task<T>.awaitResult(): T = await()
