/*
 * Merges one reaction event into a cached message's reactions map, keyed by reactor id, and writes
 * the updated JSON back through the DAO.
 */
package com.melrelia.messagingapp.api

import android.util.Log

import com.melrelia.messagingapp.repository.ChatRepository

import org.json.JSONObject

internal suspend fun cacheMessageReaction(data: JSONObject, chatRepository: ChatRepository) {
    try {
        val localId = data.optString("local_id")
        val dao = chatRepository.dao
        // The timestamp fallback is used only when exactly one row matches; zero or several
        // matches leave everything unchanged.
        val existing = dao.find(localId)
            ?: dao.findByTimestamp(data.optLong("timestamp")).singleOrNull()
            ?: return
        val reactions = JSONObject(existing.reactionsJson)
        val reactorId = data.optString("reactor_id")
        if (reactorId.isBlank()) return
        val emoji = data.optString("emoji")
        // A blank emoji clears this reactor's reaction.
        if (emoji.isBlank()) reactions.remove(reactorId) else reactions.put(reactorId, emoji)
        dao.updateReactions(existing.id, reactions.toString())
    } catch (e: Exception) {
        Log.e("SocketManager", "Unable to cache message reaction", e)
    }
}
