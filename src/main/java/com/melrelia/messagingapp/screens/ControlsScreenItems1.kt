package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto

import kotlin.jvm.internal.Lambda

// Default content type: every app rule row shares the same (null) content type.
internal object ControlsScreenItems1 : Lambda<Any?>(1), (AppRuleDto) -> Any? {
    /**
     * The row argument is ignored; returning any non-null value here would put rows into separate
     * reuse pools.
     */
    override operator fun invoke(dto: AppRuleDto): Any? = null
}
