/*
 * Callback that writes a given image URL into shared MutableState, so any composable reading it
 * recomposes.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

class FullScreenImageHandler(
    private val fullScreenImageUrlState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullScreenImageUrlState.value = url
    }
}
