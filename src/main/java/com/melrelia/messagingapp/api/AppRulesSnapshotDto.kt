/*
 * Pairs a list of app rules with a numeric revision.
 */
package com.melrelia.messagingapp.api

data class AppRulesSnapshotDto(
    val revision: Long,
    val rules: List<AppRuleDto>,
)
