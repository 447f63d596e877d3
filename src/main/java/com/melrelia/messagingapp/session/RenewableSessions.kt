package com.melrelia.messagingapp.session

import com.melrelia.messagingapp.BuildConfig

/** Whether this build asks for, stores and renews refreshable sessions. */
object RenewableSessions {
    val enabled: Boolean get() = BuildConfig.FAMSAFE_RENEWABLE_SESSIONS
}
