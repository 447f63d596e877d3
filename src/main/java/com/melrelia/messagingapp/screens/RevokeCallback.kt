/*
 * Handler that forwards an id to the guardian view model's revoke.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.viewmodels.ExtraTimeGuardianViewModel

class RevokeCallback(private val viewModel: ExtraTimeGuardianViewModel) : (String) -> Unit {
    override fun invoke(id: String) { viewModel.revoke(id) }
}
