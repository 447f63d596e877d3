package com.melrelia.messagingapp.sos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * While the child's SOS is open the phone keeps sending its newest fix, and the guardian sees it.
 * Alone in its class: the phone's location loop outlives a test and would serve the next one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeFusedLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
class SosLocationTest {
    @Test
    fun anOpenSosSendsThePhonesNewFixToTheGuardian() {
        hostStart()
        val (guardian, child) = TestAccounts.family()
        TestAccounts.signIn(child)
        val now = System.currentTimeMillis()
        FakeFusedLocation.fixes += listOf(FakeFusedLocation.fix(51.50, -0.12, now - 5_000), FakeFusedLocation.fix(51.52, -0.10, now))

        val event = checkNotNull(runBlocking { SosSender.triggerAndWait(ApplicationProvider.getApplicationContext<Application>(), "button") })

        val seen = awaitValue {
            OtherPhone.event(guardian, event.id).getJSONObject("location").takeIf { it.getJSONObject("latest").getLong("at") == now }
        }
        assertEquals(51.52, seen.getJSONObject("latest").getDouble("latitude"), 1e-9)
        assertEquals(now - 5_000, seen.getJSONObject("snapshot").getLong("at"))
    }
}
