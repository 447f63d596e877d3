/*
 * Renders the app rule row at index i as a ControlledAppCard. For a parent with a selected child
 * it adds a disclosure holding AppRuleEditorSection for the category and daily limit. Card actions
 * go through ApproveThenToggleAppBlock, which shares the authenticating and authenticationError
 * states with the editor.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.api.AppCategoryDto
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.components.FamSafeDisclosure
import com.melrelia.messagingapp.utils.BiometricHelper
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

internal class ControlsScreenItems4(private val items: List<AppRuleDto>, private val parent: Boolean, private val loading: Boolean, private val managementBusy: Boolean, private val updating: Set<String>, private val activeChildId: String?, private val authenticating: MutableState<Boolean>, private val authenticationError: MutableState<String?>, private val biometric: BiometricHelper, private val viewModel: ControlsViewModel, private val categories: List<AppCategoryDto>) {
    @Composable operator fun invoke(it: LazyItemScope, i: Int) {
                val app = items[i]
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A row is disabled during a load, a management action or an authentication,
                    // or while its own package is in updating. Updating one package disables only
                    // that row.
                    val enabled = !loading && !managementBusy && !authenticating.value && app.package_name !in updating
                    val onAuthenticate = remember(activeChildId, authenticating, authenticationError, biometric, viewModel, app) { ApproveThenToggleAppBlock(activeChildId, viewModel, app, biometric, authenticating, authenticationError) }
                    ControlledAppCard(app, parent, enabled, onAuthenticate)
                    // The editor appears only when parent is true and activeChildId is non-null.
                    // Its title falls back to package_name when app_name is null.
                    if (parent && activeChildId != null) FamSafeDisclosure("Edit ${app.app_name ?: app.package_name}", "Category and daily limit") { AppRuleEditorSection(app, categories, loading, managementBusy, updating, authenticating, authenticationError, biometric, viewModel, activeChildId) }
                }
            }
}
