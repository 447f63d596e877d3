package com.melrelia.messagingapp.screens

import kotlin.jvm.internal.Lambda

// Default content type: every row shares the same (null) content type.
internal object ControlsScreenDetailItems1 : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The detail argument is ignored, and null is the shared content type.
     */
    override operator fun invoke(detail: Any?): Any? = null
}
