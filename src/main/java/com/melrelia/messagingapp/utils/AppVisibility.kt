package com.melrelia.messagingapp.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether any of the app's activities is visible, from the activities' start and stop. */
object AppVisibility {
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground

    private var started = 0
    // An activity recreated for a configuration change stops and starts again without the app
    // leaving the screen.
    private var restarting = 0

    /** Called once from Application.onCreate, when no activity has started yet. */
    fun register(app: Application) {
        started = 0
        restarting = 0
        _foreground.value = false
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (restarting > 0) restarting-- else started++
                _foreground.value = started > 0
            }

            override fun onActivityStopped(activity: Activity) {
                if (activity.isChangingConfigurations) {
                    restarting++
                    return
                }
                started = (started - 1).coerceAtLeast(0)
                _foreground.value = started > 0
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
