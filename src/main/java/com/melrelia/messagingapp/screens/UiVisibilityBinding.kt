/*
 * A one-argument callback that forwards each visibility flag straight to the shared map view
 * model's setUiVisible.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.viewmodels.SharedMapViewModel

class UiVisibilityBinding(
    private val viewModel: SharedMapViewModel,
): Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        viewModel.setUiVisible(visible)
    }
}
