/*
 * Scope strings compared with backend grant scopes and used to choose ExtraTimeRules sentences.
 */
package com.melrelia.messagingapp.extratime

/** Grant scope names. */
object GrantScopes {
    const val APP = "app"
    const val CATEGORY = "category"
    const val WEBSITE = "website"
    const val WEB_CATEGORY = "web_category"
    const val ROUTINE = "routine"
    const val DEVICE_ALLOWANCE = "device_allowance"
    const val MANUAL_LOCK = "manual_lock"
    const val ROUTINE_LOCK = "routine_lock"
}
