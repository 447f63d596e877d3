package com.melrelia.messagingapp.services

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melrelia.messagingapp.viewmodels.SharedMapViewModel

/**
 * Minimal ViewModelProvider.Factory so the service can host a
 * SharedMapViewModel. Each create() call builds a new instance backed by
 * FloatingBubbleService.mapApiOverride.
 */
internal class SharedMapViewModelFactory : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so the unchecked cast holds only when SharedMapViewModel is
     * requested; mapApiOverride is read at each create.
     */
    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
        SharedMapViewModel(apiOverride = FloatingBubbleService.mapApiOverride) as T
}
