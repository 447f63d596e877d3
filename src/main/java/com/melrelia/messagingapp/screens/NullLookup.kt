package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

/**
 * Returns null for any argument; one shared instance.
 */
object NullLookup : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return null
    }
}
