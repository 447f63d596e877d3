/*
 * Maps each administration-screen text key to a fixed English string. get ignores its Context and
 * returns the key's own text, so no resource lookup or translation happens here.
 */
package com.melrelia.messagingapp.screens

import android.content.Context

/** Texts of the administration screens, looked up by key. */
object AppStrings {
    enum class Key(val text: String) {
        BACK("‹  Back"),
        ERROR_GENERIC("Something went wrong. Please try again."),
        ADMIN_TAB_USERS("Users"),
        ADMIN_TAB_NOTICES("Notices"),
        ADMIN_TAB_ALERTS("Alerts"),
        ADMIN_ROLE_SUPERADMIN("Super admin"),
        ADMIN_ROLE_ADMIN("Admin"),
        VIEW_PROFILE("View profile"),
    }

    @Suppress("UNUSED_PARAMETER")
    fun get(context: Context, key: Key): String = key.text
}
