/*
 * A String function that ignores its argument and always returns null.
 */
package com.melrelia.messagingapp.components

private object ScreenTimeDashboardCallback : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
