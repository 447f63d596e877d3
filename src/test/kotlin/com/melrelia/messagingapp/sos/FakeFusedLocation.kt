package com.melrelia.messagingapp.sos

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's fused location provider, which needs Google Play services that Robolectric lacks:
 * each read of the last location takes the next of [fixes], the last one staying; none gives null.
 * Use with @Config(shadows = [FakeFusedLocation::class], instrumentedPackages = ["com.google.android.gms.location"]).
 */
@Implements(LocationServices::class)
class FakeFusedLocation {
    companion object {
        val fixes = ConcurrentLinkedQueue<Location>()

        fun fix(latitude: Double, longitude: Double, at: Long) = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = at
        }

        private fun next(): Location? = synchronized(fixes) { if (fixes.size > 1) fixes.poll() else fixes.peek() }

        private val client = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java),
        ) { _, method, _ ->
            when {
                method.name == "getLastLocation" -> Tasks.forResult(next())
                Task::class.java.isAssignableFrom(method.returnType) -> Tasks.forResult(null)
                else -> null
            }
        } as FusedLocationProviderClient

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client
    }
}
