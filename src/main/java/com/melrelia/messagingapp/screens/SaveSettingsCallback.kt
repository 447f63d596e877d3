/*
 * Handler that forwards an ExtraTimeSettingsDto to the guardian view model's saveSettings; it
 * keeps no state of its own.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.extratime.ExtraTimeSettingsDto
import com.melrelia.messagingapp.viewmodels.ExtraTimeGuardianViewModel

class SaveSettingsCallback(private val viewModel: ExtraTimeGuardianViewModel) : (ExtraTimeSettingsDto) -> Unit {
    override fun invoke(settings: ExtraTimeSettingsDto) { viewModel.saveSettings(settings) }
}
