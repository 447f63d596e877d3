/*
 * Category picker handler: each selected id, including null, is wrapped in an
 * AssignCategoryCallback and passed to approve with the biometric helper and the shared
 * authenticating and error state, rather than calling the view model directly.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class CategoryPickerCallback(private val viewModel: ControlsViewModel?, private val activeChildId: String, private val app: AppRuleDto, private val biometric: BiometricHelper, private val authenticating: MutableState<Boolean>, private val authenticationError: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(id: String?) { approve(biometric, authenticating, authenticationError, AssignCategoryCallback(viewModel, activeChildId, app, id)) }
}
