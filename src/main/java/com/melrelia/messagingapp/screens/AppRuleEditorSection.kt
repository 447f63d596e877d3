/*
 * Composable section that builds the two edit handlers for one app rule and passes them, with an
 * enabled flag, to AppRuleEditor. Category and daily-limit picks are each wrapped in a picker
 * callback that routes the change through approve before the ControlsViewModel is called.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrelia.messagingapp.api.AppCategoryDto
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

@Composable
fun ColumnScope.AppRuleEditorSection(
    app: AppRuleDto,
    categories: List<AppCategoryDto>,
    loading: Boolean,
    managementBusy: Boolean,
    updating: Set<String>,
    authenticating: MutableState<Boolean>,
    authenticationError: MutableState<String?>,
    biometric: BiometricHelper,
    viewModel: ControlsViewModel?,
    activeChildId: String,
) {
    // Editing is only allowed while nothing else is loading, authenticating or being updated.
    val enabled = !loading && !managementBusy && !authenticating.value && updating.isEmpty()
    // Keyed on the values the callback captures, so a new callback is built when any of them
    // changes; loading, categories and the busy flags are not keys and do not rebuild it.
    val onCategorySelected: (String?) -> Unit = remember(authenticating, authenticationError, biometric, viewModel, activeChildId, app) {
        CategoryPickerCallback(viewModel, activeChildId, app, biometric, authenticating, authenticationError)
    }
    val onLimitSelected: (Int?) -> Unit = remember(authenticating, authenticationError, biometric, viewModel, activeChildId, app) {
        LimitPickerCallback(viewModel, activeChildId, app, biometric, authenticating, authenticationError)
    }
    AppRuleEditor(app, categories, enabled, onCategorySelected, onLimitSelected)
}
