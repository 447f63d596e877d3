package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

internal class ControlsScreenChildItems3(private val contentType: (ControlsMember) -> Any?, private val items: List<ControlsMember>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Index i must be within items. The result is the content type that contentType reports for
     * that child.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
