/*
 * Deferred action that assigns one app, as a one-element package list, to category id for a child;
 * a null viewModel makes it a no-op.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class AssignCategoryCallback(
    private val viewModel: ControlsViewModel?,
    private val activeChildId: String,
    private val app: AppRuleDto,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        viewModel?.assignCategory(activeChildId, listOf(app.package_name), id)
    }
}
