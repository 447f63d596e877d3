package com.melrelia.messagingapp.utils

/** The usage-event kinds that open or close a foreground interval. */
enum class UsageTransition { Resumed, Paused, ScreenOff, Shutdown }
