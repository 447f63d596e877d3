/*
 * Describes the latest available update, as Gson decodes it from the update-check response;
 * releaseNotesUrl is the only nullable field.
 */
package com.melrelia.messagingapp.utils

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("versionCode") val versionCode: Int,
    @SerializedName("versionName") val versionName: String,
    @SerializedName("downloadUrl") val downloadUrl: String,
    @SerializedName("releaseNotes") val releaseNotes: String,
    @SerializedName("releaseNotesUrl") val releaseNotesUrl: String? = null
)
