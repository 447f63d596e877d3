/*
 * Deferred action calling toggleAppBlock with the app's is_blocked value, read at invoke time; a
 * null viewModel skips the call.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class ToggleAppBlockCallback(private val viewModel: ControlsViewModel?, private val child: String, private val app: AppRuleDto) : () -> Unit {
    override fun invoke() { viewModel?.toggleAppBlock(child, app.package_name, app.is_blocked) }
}
