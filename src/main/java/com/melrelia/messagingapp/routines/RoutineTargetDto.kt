package com.melrelia.messagingapp.routines

// === Routines ===

data class RoutineTargetDto(
    val type: String,
    val category_id: String? = null,
    val name: String? = null,
    val packages: List<String>? = null,
    val label: String? = null,
    val domain: String? = null,
    val domains: List<String>? = null,
    val categories: List<String>? = null
)
