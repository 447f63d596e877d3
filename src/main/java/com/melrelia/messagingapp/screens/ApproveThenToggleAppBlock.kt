/*
 * Click handler that, once a child is selected, sends a block toggle for one app through approve,
 * passing the biometric helper and the shared authenticating and error state.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class ApproveThenToggleAppBlock(
    private val activeChildId: String?,
    private val viewModel: ControlsViewModel?,
    private val app: AppRuleDto,
    private val biometric: BiometricHelper,
    private val authenticating: MutableState<Boolean>,
    private val authenticationError: MutableState<String?>,
) : () -> Unit {
    /**
     * Builds the ToggleAppBlockCallback at click time from the non-null child id.
     */
    override fun invoke() {
        // Nothing to toggle until a child is selected; otherwise the change needs biometric approval first.
        activeChildId?.let { child -> approve(biometric, authenticating, authenticationError, ToggleAppBlockCallback(viewModel, child, app)) }
    }
}
