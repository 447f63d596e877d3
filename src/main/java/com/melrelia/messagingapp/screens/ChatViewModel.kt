package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.repository.ChatRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// CHAT VIEW MODEL

/**
 * ViewModel que expone el [StateFlow] de mensajes de un chat específico.
 *
 * La colección de Room arranca con SharingStarted.Eagerly en viewModelScope y
 * permanece activa mientras el ViewModel viva.
 *
 * Syncing strategy: si falla la red sigue mostrando los datos locales sin lanzar.
 */
class ChatViewModel(
    repository: ChatRepository,
    api: AuthApiService,
    token: String,
    targetId: String,
    isGroup: Boolean,
    username: String
) : ViewModel() {
    /**
     * Stays false until the first local emission, even an empty list, so "no messages" differs
     * from "not read yet".
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    // La primera emisión de la BD local marca el chat como cargado.
    val messages: StateFlow<List<MessageEntity>> =
        (if (isGroup) repository.getGroupMessages(targetId) else repository.getDirectMessages(targetId))
            .onEach { _loaded.value = true }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Runs once per ViewModel. Nothing from the sync is assigned here; messages changes only
     * through the repository flow.
     */
    init {
        viewModelScope.launch {
            try {
                repository.syncMessages(api, token, targetId, isGroup, username)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Other failures are only logged; loaded and messages keep following the local
                // data.
                Log.w("ChatViewModel", "History sync unavailable; displaying local messages", exception)
            }
        }
    }

    /**
     * Needed because the constructor takes arguments the default factory cannot supply.
     */
    class Factory(
        private val repository: ChatRepository,
        private val api: AuthApiService,
        private val token: String,
        private val targetId: String,
        private val isGroup: Boolean,
        private val username: String
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a ChatViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(repository, api, token, targetId, isGroup, username) as T
    }
}
