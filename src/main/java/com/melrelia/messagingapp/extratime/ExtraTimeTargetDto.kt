/*
 * Grant target as parsed by Gson; the JSON key "package" maps to pkg.
 */
package com.melrelia.messagingapp.extratime

import com.google.gson.annotations.SerializedName

data class ExtraTimeTargetDto(
    @SerializedName("package") val pkg: String? = null,
    val category_id: String? = null,
    val label: String? = null,
    val domain: String? = null,
)
