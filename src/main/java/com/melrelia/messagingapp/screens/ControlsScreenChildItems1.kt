package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

// Default content type: every child chip shares the same (null) content type.
internal object ControlsScreenChildItems1 : Lambda<Any?>(1), (ControlsMember) -> Any? {
    /**
     * The child argument is ignored, so all chips stay in one reuse pool.
     */
    override operator fun invoke(child: ControlsMember): Any? = null
}
