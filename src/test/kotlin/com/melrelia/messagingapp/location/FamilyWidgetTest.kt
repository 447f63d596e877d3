/*
 * Checks the family widget on the guardian's home screen. The Phone rule first uploads one
 * position for the child with battery 64, then signs the guardian in. placeWidget binds a widget
 * id to FamilyWidgetProvider and broadcasts an update. poll keeps running the main looper until a
 * read returns non-null. rows renders each list item through the widget's adapter and reads its
 * three texts. The test then clicks the widget's SOS button, confirms through the API that exactly
 * one active SOS exists, and waits for the widget's message text.
 */
package com.melrelia.messagingapp.location

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.LocationSyncSample
import com.melrelia.messagingapp.sos.SosApi
import com.melrelia.messagingapp.widgets.FamilyWidgetProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The guardian's home screen holding the family widget; the linked child has reported a position. */
@RunWith(RobolectricTestRunner::class)
class FamilyWidgetTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second

    @get:Rule
    val phone = Phone {
        runBlocking {
            // Runs before the guardian signs in; the sample carries the current time and battery
            // 64, which the test later expects as "64%".
            TestAccounts.api.syncLocations(
                TestAccounts.bearer(child),
                listOf(LocationSyncSample(51.5, -0.12, System.currentTimeMillis(), 64)),
            )
        }
        TestAccounts.signIn(guardian)
    }

    private val context get() = TestAccounts.context
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The single widget id that is bound, named in the update broadcast and read back throughout
     * the test.
     */
    private val widgetId = 7

    /**
     * Idling the main looper first lets queued main-thread work run, such as the update broadcast
     * and view changes. The first non-null read is returned, with a 50 ms sleep between tries.
     * With the default 30_000 ms that is at most about 600 tries, after which
     * IllegalStateException is thrown.
     */
    private fun <T> poll(timeoutMs: Long = 30_000, read: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            read()?.let { return it }
            Thread.sleep(50)
        }
        error("condition not met in $timeoutMs ms")
    }

    /** The launcher adds the widget and asks its provider for an update, as the system does. */
    private fun placeWidget() {
        val provider = ComponentName(context, FamilyWidgetProvider::class.java)
        // Each update is drawn afresh in the host view, as a launcher does (a re-applied list adapter
        // needs its AppWidgetHostView).
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        widgets.bindAppWidgetId(widgetId, provider)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        )
        // Returns once the shadow manager holds a view for the id, that is, once the provider has
        // pushed its views at least once.
        poll { widgets.getViewFor(widgetId) }
    }

    /** The rows the widget's list shows: name, battery and status of each child. */
    private fun rows(widget: View): List<List<String>> {
        val list = widget.findViewById<AdapterView<*>>(R.id.widget_children)
        // Before the adapter is attached the list has no rows; returning an empty list keeps poll
        // retrying instead of failing.
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map { index ->
            val row = adapter.getView(index, null, FrameLayout(context))
            listOf(R.id.widget_child_name, R.id.widget_child_battery, R.id.widget_child_status)
                .map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun widgetListsTheChildWithBatteryAndItsSosButtonRaisesAnSos() {
        placeWidget()
        // Waits for exactly one row whose battery column reads "64%", so a render with no battery
        // or with other rows is not accepted.
        val row = poll { rows(widgets.getViewFor(widgetId)).singleOrNull()?.takeIf { it[1] == "64%" } }
        assertEquals(child.username, row[0])

        widgets.getViewFor(widgetId).findViewById<View>(R.id.widget_sos).performClick()
        // Polls as the guardian until exactly one active SOS comes back; a null body, or a list of
        // any other size, keeps polling.
        val sos = poll {
            runBlocking { SosApi.create().active(TestAccounts.bearer(guardian)).body() }?.singleOrNull()
        }
        assertEquals("active", sos.state)
        // Fails by timeout if the widget message never reads exactly this text.
        poll {
            widgets.getViewFor(widgetId).findViewById<TextView>(R.id.widget_message).text
                .takeIf { it == "SOS active · open FamSafe" }
        }
    }
}
