/*
 * Names each extra-time request kind as a string constant and gathers all nine in one list.
 */
package com.melrelia.messagingapp.extratime

/** The request kinds supported by this client. */
object ExtraTimeKinds {
    const val APP = "app"
    const val CATEGORY = "category"
    const val APP_LIMIT = "app_limit"
    const val DEVICE_LIMIT = "device_limit"
    const val ROUTINE = "routine"

    const val ROUTINE_LOCK = "routine_lock"

    const val MANUAL_LOCK = "manual_lock"

    /**
     * websiteSubject picks between these two for blocked sites.
     */
    const val WEBSITE = "website"
    const val WEB_CATEGORY = "web_category"

    /**
     * Holds every constant above once, in declaration order.
     */
    val ALL: List<String> = listOf(
        APP,
        CATEGORY,
        APP_LIMIT,
        DEVICE_LIMIT,
        ROUTINE,
        ROUTINE_LOCK,
        MANUAL_LOCK,
        WEBSITE,
        WEB_CATEGORY,
    )
}
