/*
 * Applies an account signal built from the event's first argument, or from null when that argument
 * is not a JSONObject.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.utils.AccountStatusPolicy
import org.json.JSONObject

fun onAccountStatusChange(currentUserId: String, args: Array<Any?>) {
    AccountStatusPolicy.apply(
        account = currentUserId,
        signal = AccountStatusPolicy.fromStatusChange(args.firstOrNull() as? JSONObject),
        source = "dashboard_status_change"
    )
}
