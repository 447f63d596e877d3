/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

object NullLookup : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
