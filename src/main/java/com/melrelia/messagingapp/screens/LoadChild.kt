/*
 * Asks the extra-time guardian view model to load the given child id.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.viewmodels.ExtraTimeGuardianViewModel

fun loadChild(vm: ExtraTimeGuardianViewModel, activeChildId: String) {
    vm.load(activeChildId)
}
