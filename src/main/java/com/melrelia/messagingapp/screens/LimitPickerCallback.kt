/*
 * Daily-limit picker handler: each chosen minute count, including null, becomes a
 * SetDailyLimitCallback passed to approve with the biometric helper and the shared authenticating
 * and error state, rather than calling the view model directly.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class LimitPickerCallback(private val viewModel: ControlsViewModel?, private val activeChildId: String, private val app: AppRuleDto, private val biometric: BiometricHelper, private val authenticating: MutableState<Boolean>, private val authenticationError: MutableState<String?>) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) { approve(biometric, authenticating, authenticationError, SetDailyLimitCallback(viewModel, activeChildId, app, minutes)) }
}
