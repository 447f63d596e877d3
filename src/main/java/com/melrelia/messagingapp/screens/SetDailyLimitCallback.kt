/*
 * Deferred action setting one app's daily minute limit for a child; null minutes pass through, and
 * a null viewModel skips the call.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.viewmodels.ControlsViewModel

class SetDailyLimitCallback(private val viewModel: ControlsViewModel?, private val activeChildId: String, private val app: AppRuleDto, private val minutes: Int?) : () -> Unit {
    override fun invoke() { viewModel?.setDailyAppLimit(activeChildId, app.package_name, minutes) }
}
