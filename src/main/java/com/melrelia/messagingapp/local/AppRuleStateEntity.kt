/*
 * Single revision row; id defaults to 1, matching the DAO's lookup.
 */
package com.melrelia.messagingapp.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_rule_states")
data class AppRuleStateEntity(@PrimaryKey val id: Int = 1, val revision: Long)
