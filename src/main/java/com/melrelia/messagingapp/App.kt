package com.melrelia.messagingapp

import android.app.Application
import android.os.SystemClock
import android.util.Log
import com.melrelia.messagingapp.services.SosAudioOverride
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.sos.SosMediaCleanupWorker
import com.melrelia.messagingapp.tamper.TamperMonitor
import com.melrelia.messagingapp.utils.AppVisibility
import com.melrelia.messagingapp.utils.BanManager
import com.melrelia.messagingapp.utils.LocationNetworkMonitor
import com.melrelia.messagingapp.work.TelemetryScheduler

open class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Time the session bootstrap and log how long it took.
        val t0 = SystemClock.elapsedRealtime()
        AuthHttp.init(this)
        AuthSessions.init(this)
        Log.i("AuthSessions", "startup session read took ${SystemClock.elapsedRealtime() - t0} ms")

        BanManager.attach(this)
        AppVisibility.register(this)

        // The remaining startup steps are best-effort: a failure is logged
        // and does not stop the rest of the app from starting.
        runCatching { SosAudioOverride(this).release() }
            .onFailure { t -> android.util.Log.e("App", "SosAudioOverride release failed", t) }

        runCatching { TamperMonitor.start(this) }
            .onFailure { t -> android.util.Log.e("App", "TamperMonitor start failed", t) }

        runCatching { LocationNetworkMonitor.start(this) }
            .onFailure { t -> android.util.Log.e("App", "LocationNetworkMonitor start failed", t) }

        // Remove any leftover temporary SOS audio file from the cache.
        runCatching { java.io.File(cacheDir, "temp_sos.m4a").delete() }

        runCatching { TelemetryScheduler.schedule(this) }
            .onFailure { t -> android.util.Log.e("App", "TelemetryScheduler schedule failed", t) }

        runCatching { SosMediaCleanupWorker.schedule(this) }
            .onFailure { t -> android.util.Log.e("App", "SosMediaCleanupWorker schedule failed", t) }

        // After a reboot, tracking that ran for this account before the boot is restored.
        runCatching {
            com.melrelia.messagingapp.utils.SessionManager.getUserId(this)?.let {
                com.melrelia.messagingapp.work.BootRestoreWorker.schedule(this, it, com.melrelia.messagingapp.work.BootRestoration.boot(this))
            }
        }.onFailure { t -> android.util.Log.e("App", "BootRestoreWorker schedule failed", t) }

        runCatching { com.melrelia.messagingapp.vpn.WebFilterController.init(this) }
            .onFailure { t -> android.util.Log.e("App", "WebFilterController init failed", t) }

        runCatching { com.melrelia.messagingapp.services.EnforcementLifecycle.watch(this) }
            .onFailure { t -> android.util.Log.e("App", "EnforcementLifecycle watch failed", t) }
    }
}
