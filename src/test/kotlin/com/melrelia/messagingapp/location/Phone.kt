package com.melrelia.messagingapp.location

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.utils.LocationNetworkMonitor
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

/**
 * The app's process as the system starts it: it carries the package's name, so WorkManager runs
 * work in it, and the process-wide location singletons are this process's own; [prepare] then
 * prepares the phone (e.g. signs it in).
 */
class Phone(private val prepare: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManager.initialize(app, Configuration.Builder().build())
        ReflectionHelpers.setStaticField(LocationAccess::class.java, "coordinator", null)
        ReflectionHelpers.setStaticField(LocationNetworkMonitor::class.java, "online", null)
        ReflectionHelpers.setStaticField(LocationNetworkMonitor::class.java, "started", false)
        LocationNetworkMonitor.start(app)
        prepare()
    }
}
