package com.melrelia.messagingapp.viewmodels

import com.melrelia.messagingapp.api.AppCategoryDto
import org.json.JSONObject

/**
 * Edits a category: sets its blocked flag and/or renames it. Fields left null
 * are not sent.
 */
internal suspend fun ControlsViewModel.editCategory(
    blocked: Boolean?,
    name: String?,
    child: String,
    category: AppCategoryDto,
): Boolean {
    // If both arguments are null, an empty JSON object is still sent. A new name has surrounding
    // whitespace trimmed first.
    val body = JSONObject().apply {
        blocked?.let { put("is_blocked", it) }
        name?.let { put("name", it.trim()) }
    }
    val response = api.editAppCategory(authorization, child, category.id, jsonBody(body))
    return response.isSuccessful
}
