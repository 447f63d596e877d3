package com.melrelia.messagingapp.screens

/**
 * States of a breadcrumb trail load, keeping access denied apart from other failures.
 */
sealed interface TrailLoad {
    data object Idle : TrailLoad
    data object Loading : TrailLoad
    data class Loaded(val trail: BreadcrumbTrail) : TrailLoad
    data object Forbidden : TrailLoad
    data object Failed : TrailLoad
}
