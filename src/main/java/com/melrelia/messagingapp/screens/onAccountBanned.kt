/*
 * Reports a ban for the current user to AccountStatusPolicy as a Restricted signal with the BANNED
 * restriction, tagged with the dashboard ban source.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.utils.AccountSignal
import com.melrelia.messagingapp.utils.AccountStatusPolicy
import com.melrelia.messagingapp.utils.BanManager

fun onAccountBanned(currentUserId: String) {
    AccountStatusPolicy.apply(
        account = currentUserId,
        signal = AccountSignal.Restricted(BanManager.Restriction.BANNED),
        source = "dashboard_account_banned"
    )
}
