package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Helper: search users
internal class DashboardSearchAction(
    private val query: String,
    private val searchResults: SnapshotStateList<UserDto>,
    private val isSearching: MutableState<Boolean>,
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val searchAttempted: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (query.isBlank()) {
            searchResults.clear()
            searchAttempted.value = false
            return
        }
        isSearching.value = true
        try {
            val response = withContext(Dispatchers.IO) { apiService.searchUsers("Bearer $cleanToken", query) }
            if (response.isSuccessful && response.body() != null) {
                searchResults.clear()
                val users = response.body()!!
                // Keep only the first result per user id
                val seen = java.util.HashSet<String>()
                searchResults.addAll(users.filter { seen.add(it.id) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isSearching.value = false
        }
    }
}
