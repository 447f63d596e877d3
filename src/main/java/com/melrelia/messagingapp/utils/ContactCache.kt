/*
 * Keeps one JSON array of contacts per owner id in a private preferences file. Load reads what
 * save wrote, and returns an empty list when nothing is stored or parsing fails.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.widgets.FamilyWidgetProvider
import com.google.gson.Gson

/**
 * Persists the contact list last loaded for an owner and refreshes the
 * home-screen widgets when it changes.
 */
object ContactCache {
    private const val PREFS = "famsafe_contacts"

    fun save(context: Context, ownerId: String, contacts: List<UserDto>) {
        val appContext = context.applicationContext
        // Contacts sharing an id are collapsed to the first one before writing.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ownerId, Gson().toJson(contacts.distinctBy { it.id }))
            .apply()
        // Widgets are redrawn on every save, even when the list is unchanged.
        FamilyWidgetProvider.renderAll(context)
    }

    fun load(context: Context, ownerId: String): List<UserDto> = runCatching {
        val json = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(ownerId, "[]")
        Gson().fromJson(json, Array<UserDto>::class.java)?.toList().orEmpty()
    }.getOrDefault(emptyList())
}
