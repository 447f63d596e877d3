/*
 * Raises SOS events on the child's phone through several entry points and checks what the
 * guardian's side then sees through OtherPhone. The volume-down tests feed key events straight
 * into SosAccessibilityService by reflectively calling onKeyEvent, pairing each down with an up 80
 * ms later. The widget test broadcasts WidgetSosReceiver.ACTION_SOS. The adoption test opens an
 * event on the server before SosSender runs. openedScreen reads the next activity Robolectric
 * recorded as started, which is how a trigger's SosActiveActivity launch is observed.
 */
package com.melrelia.messagingapp.sos

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.services.SosAccessibilityService
import com.melrelia.messagingapp.widgets.WidgetSosReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An SOS raised on the child's phone, from the Safety tab and the system-started triggers. */
@RunWith(RobolectricTestRunner::class)
class SosSendTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val family by lazy { TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second

    @Before
    fun childPhone() {
        hostStart()
        TestAccounts.signIn(child)
    }

    /**
     * Pops the next recorded started activity, so each call consumes one; it returns null when
     * none was started.
     */
    private fun openedScreen() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun fourVolumeDownPressesRaiseAnSos() {
        val service = Robolectric.buildService(SosAccessibilityService::class.java).create().get()
        // Presses come at 0, 400, 800 and 1,200 ms. Every down must come back unconsumed (false),
        // and the fourth press is expected to open the SOS screen.
        listOf(0L, 400L, 800L, 1_200L).forEach { assertFalse(press(service, it)) }

        assertEquals(SosActiveActivity::class.java.name, openedScreen())
        // singleOrNull gives null both for no active event and for more than one, so this waits
        // for exactly one.
        val event = awaitValue { OtherPhone.active(guardian).singleOrNull() }
        assertEquals("hardware", event.getString("trigger"))
    }

    @Test
    fun shortcutCountsOnlyFreshVolumeDownPressesWithinThreeSeconds() {
        val service = Robolectric.buildService(SosAccessibilityService::class.java).create().get()
        listOf(0L, 1_000L, 2_000L, 5_000L).forEach { press(service, it) }
        // A key-repeat event of the held key (repeat count 1, down time 5,000 ms); the test
        // expects it not to count as a new press.
        service.deliver(KeyEvent(5_000L, 5_600L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1))
        press(service, 5_700L, KeyEvent.KEYCODE_VOLUME_UP)
        press(service, 5_800L)
        press(service, 5_900L)
        // At 5,900 ms only the downs at 5,000, 5,800 and 5,900 fall within three seconds, since
        // 2,000 is 3,900 ms back. The repeat and the volume-up add nothing, so three presses open
        // no screen.
        assertNull(openedScreen())

        // The down at 6,000 ms is the fourth fresh press between 5,000 and 6,000, which opens the
        // SOS screen.
        press(service, 6_000L)
        assertEquals(SosActiveActivity::class.java.name, openedScreen())
    }

    @Test
    fun widgetSosReachesTheGuardianOnlyForTheSignedInOwner() {
        // The first broadcast names the guardian as owner while the child is signed in. Only the
        // second, naming the child, is expected to raise an SOS.
        app.sendBroadcast(Intent(WidgetSosReceiver.ACTION_SOS).setPackage(app.packageName).putExtra("owner", guardian.userId))
        app.sendBroadcast(Intent(WidgetSosReceiver.ACTION_SOS).setPackage(app.packageName).putExtra("owner", child.userId))

        val event = awaitValue { OtherPhone.active(guardian).singleOrNull() }
        assertEquals("widget", event.getString("trigger"))
        // The child also sees exactly one active event, so the guardian-owned broadcast raised
        // nothing.
        assertEquals(1, OtherPhone.active(child).size)
    }

    @Test
    fun anSosAlreadyOpenOnTheServerIsAdoptedNotRaisedTwice() {
        // Opens an active event for the child directly on the server before the app triggers.
        val existing = OtherPhone.raise(child)

        val adopted = runBlocking { SosSender.triggerAndWait(app, "button") }

        // triggerAndWait hands back the server's existing event, and the guardian still sees one
        // active event, not two.
        assertEquals(existing.getString("id"), adopted?.id)
        assertEquals(SosSenderPhase.Active, SosStateStore.sender.value.phase)
        assertEquals(1, OtherPhone.active(guardian).size)
    }

    /** A press as the host delivers it: key down, then key up. */
    private fun press(service: SosAccessibilityService, at: Long, code: Int = KeyEvent.KEYCODE_VOLUME_DOWN): Boolean {
        // Only the down's result is returned. The up is still delivered so the service sees a
        // complete press.
        val handled = service.deliver(KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))
        service.deliver(KeyEvent(at, at + 80, KeyEvent.ACTION_UP, code, 0))
        return handled
    }

    /** The key filter callback the host invokes on a connected accessibility service. */
    private fun SosAccessibilityService.deliver(event: KeyEvent): Boolean =
        android.accessibilityservice.AccessibilityService::class.java
            .getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
            .invoke(this, event) as Boolean
}
