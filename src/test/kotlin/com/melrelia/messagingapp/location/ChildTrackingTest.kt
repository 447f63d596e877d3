/*
 * Runs the child's location pipeline under Robolectric against the server StandIn starts.
 * LocationTrackingService is built and started by hand, and fixes are pushed into its private
 * locationCallback. Results are checked as the guardian sees them through the API. online() fakes
 * the network's capabilities, which decides whether a fix goes out live or lands in the per-user
 * LocationQueueDatabase, whose sync worker runQueued runs. Reboot tests raise BOOT_COUNT and
 * schedule BootRestoreWorker, and geofence tests hand GeofenceBroadcastReceiver hand-built
 * intents. poll() idles the main looper between reads, and every started service is destroyed
 * after each test.
 */
package com.melrelia.messagingapp.location

import com.melrelia.messagingapp.runQueued
import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Parcel
import android.os.SystemClock
import android.provider.Settings
import androidx.work.ListenableWorker
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.api.SafeZoneDto
import com.melrelia.messagingapp.local.LocationQueueDatabase
import com.melrelia.messagingapp.services.GeofenceBroadcastReceiver
import com.melrelia.messagingapp.services.LocationTrackingService
import com.melrelia.messagingapp.utils.GeofenceManager
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.work.BootRestoration
import com.melrelia.messagingapp.work.BootRestoreWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The child's phone: the tracking service started as the app starts it, fed fixes through the fused
 * client's callback (the fused provider cannot deliver fixes under Robolectric); its queue's worker,
 * the boot restore and the geofence receiver run as their hosts call them.
 */
@RunWith(RobolectricTestRunner::class)
class ChildTrackingTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * The first of the pair is the guardian and the second the child; they are fresh for each test
     * instance.
     */
    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second
    private val context get() = TestAccounts.context

    @get:Rule
    val phone = Phone {
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        TestAccounts.signIn(family.second)
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** The default network with or without internet, as the system reports it. */
    private fun online(reachable: Boolean) {
        // The capabilities are attached to the active network, which is the network the app asks
        // about.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A reachable network gets both INTERNET and VALIDATED. An unreachable one gets neither,
        // so the app treats it as offline.
        if (reachable) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Every controller tracking() builds is kept here so stopTracking can destroy it.
     */
    private val services = mutableListOf<ServiceController<LocationTrackingService>>()

    /** Ends the services still running, which cancels their work (the JVM outlives the test's phone). */
    @After
    fun stopTracking() = services.forEach { runCatching { it.destroy() } }

    /** The service started by [intent], once it holds an open grant (its start is asynchronous). */
    private fun tracking(
        intent: Intent = Intent(context, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_RESUME),
    ): ServiceController<LocationTrackingService> {
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first start
        // would.
        val controller = Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1)
        services += controller
        // takeIf yields null while canAcquireLocation is false, so poll keeps waiting until the
        // service holds its grant.
        poll { controller.get().canAcquireLocation().takeIf { it } }
        return controller
    }

    /**
     * Builds a fix from the "fused" provider, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private fun fix(lat: Double, lng: Double) = Location("fused").apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun deliver(service: LocationTrackingService, location: Location) {
        // The private locationCallback field is read by reflection. A single-location
        // LocationResult is passed to it on the test thread.
        val field = LocationTrackingService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    /**
     * Returns the first non-null read. Each round idles the main looper and then sleeps 50 ms, so
     * the default 20 s allows at most about 400 rounds before error() fails the test.
     */
    private fun <T> poll(timeoutMs: Long = 20_000, read: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            read()?.let { return it }
            Thread.sleep(50)
        }
        error("condition not met in $timeoutMs ms")
    }

    private fun childAsGuardianSeesIt(): LocationDto? = runBlocking {
        // Returns null when the guardian's response has no body or no entry for the child.
        TestAccounts.api.getFamilyLocations(TestAccounts.bearer(guardian)).body()?.firstOrNull { it.userId == child.userId }
    }

    /**
     * The queue database is opened per child user id, the same key the service writes under.
     */
    private val queue get() = LocationQueueDatabase.get(context, child.userId!!).locationQueueDao()

    private fun queuedOffline(lat: Double, lng: Double) {
        // The network is made unreachable before the service starts, so the fix is queued rather
        // than sent.
        online(false)
        deliver(tracking().get(), fix(lat, lng))
        // singleOrNull returns null for zero rows and also for more than one, so the wait ends
        // only at exactly one queued fix.
        poll { runBlocking { queue.pending(10) }.singleOrNull() }
    }

    /** The last service start with [action] that the app asked of the system. */
    private fun started(action: String): Intent? =
        shadowOf(context as android.app.Application).allStartedServices.lastOrNull { it.action == action }

    @Test
    fun childsFixReachesTheGuardianLive() {
        online(true)
        // The service's socket must be up before any fix is delivered; the comment below gives why
        // it is awaited rather than connected again.
        val service = tracking().get()
        // The live feed waits only 5 s for its socket before queueing the fix; a slow host lets the
        // service's own socket connect first. It is awaited, not connected again: a second connect()
        // inside its handshake sends a second CONNECT, the server closes the connection for it, and
        // the client, which ignores a close from the server, keeps the dead socket until TCP fails.
        poll { service.trackingStarted.takeIf { it } }
        poll { service.trackingSocket().connected().takeIf { it } }
        // The fused client repeats its fix each second; one that lands while tracking still settles is kept back.
        var sent = 0L
        val seen = poll {
            // A fix is delivered at most once per second, while the guardian's view is read on
            // every poll round.
            if (System.currentTimeMillis() - sent > 1_000) deliver(service, fix(48.8566, 2.3522)).also { sent = System.currentTimeMillis() }
            childAsGuardianSeesIt()?.takeIf { it.latitude == 48.8566 }
        }
        // The longitude matches within 1e-9 once the latitude has arrived.
        assertEquals(2.3522, seen.longitude, 1e-9)
    }

    @Test
    fun offlineFixIsQueuedAndTheSyncWorkerUploadsItOnceOnline() {
        queuedOffline(40.4168, -3.7038)
        // While offline, nothing has reached the guardian.
        assertNull(childAsGuardianSeesIt())

        online(true)
        // The worker is run by its unique work name for the child and must succeed once online.
        assertEquals(ListenableWorker.Result.success(), runQueued("location_sync_${child.userId}"))
        assertEquals(40.4168, childAsGuardianSeesIt()!!.latitude, 1e-9)
        // A successful upload leaves no pending rows.
        assertTrue(runBlocking { queue.pending(10) }.isEmpty())
    }

    @Test
    fun aRemovedFamilyLinkFailsTheUploadAndPurgesTheQueue() {
        // The fix is queued while the family link still exists; the link is then removed before
        // the upload runs.
        queuedOffline(41.3874, 2.1686)
        removeFamilyLink()

        online(true)
        // The upload fails, and the purge of the queue is polled because it may complete after the
        // result.
        assertEquals(ListenableWorker.Result.failure(), runQueued("location_sync_${child.userId}"))
        poll { runBlocking { queue.pending(10) }.isEmpty().takeIf { it } }
        // The queued fix never reaches the guardian.
        assertNull(childAsGuardianSeesIt())
    }

    private fun removeFamilyLink() {
        // The link id is taken from the child's contact entry for the guardian. single() throws
        // unless exactly one entry matches.
        val link = runBlocking { TestAccounts.invitations.contacts(TestAccounts.bearer(child)).body()!! }
            .single { it.id == guardian.userId }.family_link_id!!
        // The guardian, not the child, removes the link.
        assertTrue(runBlocking { TestAccounts.invitations.removeFamily(TestAccounts.bearer(guardian), link) }.isSuccessful)
    }

    /** Tracking ran on boot 1; the phone restarts and the app starts on boot 2. */
    private fun reboot(meanwhile: () -> Unit = {}) {
        // Tracking is started and then destroyed while online, so it has run on boot 1 before the
        // boot count moves.
        online(true)
        tracking().destroy()
        // meanwhile runs between shutdown and the new boot, where a test can change server state.
        meanwhile()
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 2)
        // As App.onCreate does on the new boot.
        BootRestoreWorker.schedule(context, child.userId!!, BootRestoration.boot(context))
    }

    @Test
    fun afterARebootTheRestoreWorkerRestartsTrackingUntilTheServiceAcknowledges() {
        reboot()
        // The work name is built from LocationAccess.ownerKey of the child's id.
        val work = "location_boot_restore_${LocationAccess.ownerKey(child.userId!!)}"

        // The restore worker must ask for a service start with ACTION_RESTORE.
        val restore = poll { started(LocationTrackingService.ACTION_RESTORE) }
        // Starting the service with that intent is the acknowledgement the worker waits for before
        // it succeeds.
        tracking(restore)
        assertEquals(ListenableWorker.Result.success(), runQueued(work))
    }

    @Test
    fun aRestoreRefusedByTheServerAsksTheChildToOpenTheApp() {
        // The link removed during the reboot makes the server refuse the restore.
        reboot(meanwhile = ::removeFamilyLink)
        val notices = context.getSystemService(android.app.NotificationManager::class.java)
        // The child gets a "Location sharing paused" notification whose tap carries
        // navigate_to_map.
        val paused = poll { shadowOf(notices).allNotifications.firstOrNull { shadowOf(it).contentTitle == "Location sharing paused" } }
        assertTrue(shadowOf(paused.contentIntent).savedIntent.getBooleanExtra("navigate_to_map", false))
        // No restore start was asked of the system.
        assertNull(started(LocationTrackingService.ACTION_RESTORE))
    }

    /** A geofencing event as Play services fills in the registered PendingIntent. */
    private fun transition(owner: String, type: Int, vararg zones: SafeZoneDto) =
        Intent(GeofenceBroadcastReceiver.ACTION_TRANSITION, Uri.parse("famsafe://geofences/$owner"))
            .putExtra("com.google.android.location.intent.extra.transition", type)
            .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(zones.map { zone ->
                val geofence = Geofence.Builder().setRequestId(GeofenceManager.requestId(child.userId!!, zone))
                    .setCircularRegion(zone.latitude, zone.longitude, zone.radius.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
                // Each Geofence is written to a Parcel, and the marshalled bytes are kept; the
                // Parcel is recycled after marshall() returns.
                Parcel.obtain().run { (geofence as android.os.Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
            }))
            .putExtra("com.google.android.location.intent.extra.triggering_location", fix(zoneLat, zoneLng))

    /**
     * The same coordinates serve as the created zone's centre and as the triggering fix, which
     * therefore lies inside the 150 m radius.
     */
    private val zoneLat = 51.5007
    private val zoneLng = -0.1246

    /** The guardian's safe zone for the child, as the child's tracking service registered it. */
    private fun registeredZone(): SafeZoneDto {
        // The zone is created by the guardian and targets the child.
        val zone = runBlocking {
            TestAccounts.api.createSafeZone(TestAccounts.bearer(guardian), mapOf(
                "name" to "School", "latitude" to zoneLat, "longitude" to zoneLng, "radius" to 150.0,
                "target_user_id" to child.userId!!,
            )).body()!!
        }
        online(true)
        tracking()
        // Tracking is started online so the service fetches the zone; the wait ends when
        // GeofenceManager's cache holds exactly that one zone.
        poll { GeofenceManager(context).cachedZones().singleOrNull() }
        return zone
    }

    @Test
    fun enteringAndLeavingASafeZoneWakeTheTrackingService() {
        val zone = registeredZone()
        val receiver = GeofenceBroadcastReceiver()

        // An enter transition starts the service with ACTION_GEOFENCE_STATE and the zone's id.
        receiver.onReceive(context, transition(child.userId!!, Geofence.GEOFENCE_TRANSITION_ENTER, zone))
        val entered = started(LocationTrackingService.ACTION_GEOFENCE_STATE)!!
        assertArrayEquals(arrayOf(zone.id), entered.getStringArrayExtra("zone_ids"))
        // The default of true makes a missing geofence_exit extra fail the check.
        assertFalse(entered.getBooleanExtra("geofence_exit", true))

        receiver.onReceive(context, transition(child.userId!!, Geofence.GEOFENCE_TRANSITION_EXIT, zone))
        // The exit start is a new intent (checked by identity), and its default of false makes a
        // missing extra fail the check.
        val left = started(LocationTrackingService.ACTION_GEOFENCE_STATE)!!
        assertTrue(left !== entered && left.getBooleanExtra("geofence_exit", false))
    }

    @Test
    fun anotherAccountsOrARepeatedTransitionWakesNothingWhileAGeofencingErrorStillDoes() {
        val zone = registeredZone()
        val receiver = GeofenceBroadcastReceiver()
        // Counts every service start with ACTION_GEOFENCE_STATE so far.
        fun woken() = shadowOf(context as android.app.Application).allStartedServices
            .filter { it.action == LocationTrackingService.ACTION_GEOFENCE_STATE }

        // An event owned by the guardian's id is ignored. Of the child's two identical enters only
        // the first wakes the service, giving one start.
        receiver.onReceive(context, transition(guardian.userId!!, Geofence.GEOFENCE_TRANSITION_ENTER, zone))
        receiver.onReceive(context, transition(child.userId!!, Geofence.GEOFENCE_TRANSITION_ENTER, zone))
        receiver.onReceive(context, transition(child.userId!!, Geofence.GEOFENCE_TRANSITION_ENTER, zone))
        assertEquals(1, woken().size)

        // An intent with gms_error_code and no geofence list still wakes the service.
        receiver.onReceive(context, Intent(GeofenceBroadcastReceiver.ACTION_TRANSITION, Uri.parse("famsafe://geofences/${child.userId}"))
            .putExtra("gms_error_code", 1000))
        assertEquals(2, woken().size)
        // The start caused by the error carries no zone ids.
        assertNull(woken().last().getStringArrayExtra("zone_ids"))
    }
}
