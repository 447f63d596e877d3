/*
 * Per-package rule row; packageName is the key, so REPLACE inserts overwrite it.
 */
package com.melrelia.messagingapp.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_rules")
data class AppRuleEntity(@PrimaryKey val packageName: String, val categoryId: String?, val categoryBlocked: Boolean, val dailyTimeLimitMinutes: Int?, val isBlocked: Boolean)
