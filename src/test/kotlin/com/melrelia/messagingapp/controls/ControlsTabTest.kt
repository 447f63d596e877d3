/*
 * Drives the guardian's Controls tab in MainActivity under Robolectric against the server StandIn
 * starts, and checks each guardian action through the server's own API rather than through the UI.
 * Each test signs the guardian in before the activity launches, sets whether the phone reports a
 * screen lock, opens Controls and scrolls to the linked child, then taps a control. Changes that
 * need approval go through approve(), which waits for BiometricPrompt's shadow to hold a prompt
 * and then succeeds it. until() then polls the server's JSON for the expected rule, because the
 * write lands asynchronously.
 */
package com.melrelia.messagingapp.controls

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isPopup
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** The guardian's phone: the Controls tab for a linked child. */
@RunWith(RobolectricTestRunner::class)
class ControlsTabTest {
    companion object {
        /**
         * StandIn starts once per class, before any instance exists, because building family
         * already calls the server.
         */
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * Each test instance gets a fresh family whose child has reported use of com.example.game; the
     * Screen time test expects this 12.0 to appear as "(12 min)".
     */
    private val family = ControlsFamily().also { it.childUses("com.example.game", 12.0) }

    /**
     * The sign-in runs inside also, while the rule is being built, so the account is stored before
     * the rule launches MainActivity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { TestAccounts.signIn(family.guardian) }

    private fun screenLock(set: Boolean) {
        // The activity's BiometricManager is shadowed, so its canAuthenticate answer comes from
        // this flag rather than from hardware.
        val manager = compose.activity.getSystemService(BiometricManager::class.java)
        // With false, a block tap shows "Set up a device PIN" instead of a prompt, as
        // aFailedOrMissingApprovalChangesNothing checks.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(set)
    }

    private fun openControls(lock: Boolean = true) {
        // The lock state is set before the tab opens, and it defaults to present so that approvals
        // reach a prompt.
        screenLock(lock)
        compose.onNodeWithText("Controls").performClick()
        // Scrolling to the child's username also waits up to 15 s for the child's section to load.
        // Later scrolls therefore start from a populated screen.
        scrollTo(family.child.username!!)
    }

    /**
     * performScrollToNode throws while no node matches, and runCatching turns that throw into
     * false, so waitUntil keeps retrying until the text loads or 15 s pass. substring defaults to
     * true, so partial labels such as "Edit com.example.game" still match.
     */
    private fun scrollTo(text: String, substring: Boolean = true) = compose.waitUntil(15_000) {
        runCatching {
            compose.onNodeWithTag("controls_screen").performScrollToNode(hasText(text, substring = substring))
        }.isSuccess
    }

    private fun section(name: String) {
        // Section headers are matched exactly, so a header such as "Device" does not match a
        // longer label that merely contains the word.
        scrollTo(name, substring = false)
        compose.onNodeWithText(name).performClick()
    }

    /** The guardian passes the phone's biometric prompt, as BiometricPrompt reports it. */
    private fun approve() {
        // The main looper is idled inside the wait because the prompt is shown from posted work.
        // Without idling, the paused Robolectric looper never runs that work and no prompt
        // appears.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Idling again runs the success callback's posted work before the test goes on to poll the
        // server.
        ShadowLooper.idleMainLooper()
    }

    private fun rule(pkg: String): JSONObject {
        // The rules are read from the server as the guardian; first() throws if the package has no
        // rule.
        val apps = family.array(family.guardian, "GET", "api/children/${family.childId}/apps")
        return (0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("package_name") == pkg }
    }

    /**
     * Waits up to 10 s for a server-side check to hold.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    @Test
    fun guardianBlocksAnAppAfterBiometricApproval() {
        // The block tap only takes effect after approval, so the test polls until is_blocked reads
        // true on the server.
        openControls()
        scrollTo("com.example.game")
        compose.onNodeWithTag("block_com.example.game").performClick()
        approve()
        until { rule("com.example.game").getBoolean("is_blocked") }
    }

    @Test
    fun guardianAddsACategoryThenSetsTheAppsCategoryAndDailyLimit() {
        // The category must exist on the server before the app's category menu can offer it. Each
        // of the three changes below asks for its own approval.
        openControls()
        scrollTo("Family categories")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Games")
        compose.onNodeWithText("Add").performClick()
        approve()
        scrollTo("Edit com.example.game")
        compose.onNodeWithText("Edit com.example.game", substring = true).performClick()
        scrollTo("Category: Uncategorized")
        compose.onNodeWithText("Category: Uncategorized").performClick()
        // Restricting the match to a popup ancestor picks the menu item, not another "Games" text
        // elsewhere on the screen, such as the category just added.
        val item = hasText("Games") and hasAnyAncestor(isPopup())
        // The menu renders asynchronously, so the test waits until at least one matching item
        // exists before clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(item).performClick()
        approve()
        // optString yields an empty string while the category is missing, so the check stays false
        // until the server records "Games".
        until { rule("com.example.game").optString("category") == "Games" }
        scrollTo("daily_limit_minutes")
        // The limit field is found by its label text "daily_limit_minutes" together with its
        // text-input action.
        compose.onNode(hasSetTextAction() and hasText("daily_limit_minutes")).performTextInput("30")
        // onFirst picks the first node labelled Save when several Save buttons are shown at once.
        compose.onAllNodesWithText("Save").onFirst().performClick()
        approve()
        // optInt yields 0 until the limit is stored, so the wait ends only when the server holds
        // 30.
        until { rule("com.example.game").optInt("daily_limit_minutes") == 30 }
    }

    @Test
    fun aFailedOrMissingApprovalChangesNothing() {
        // Two failures are checked in turn: a prompt the guardian cancels, then a phone with no
        // screen lock at all.
        openControls()
        scrollTo("com.example.game")
        compose.onNodeWithTag("block_com.example.game").performClick()
        // This wait mirrors approve(), but the session below ends with an error. The error's
        // message is then expected to appear on screen.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by the guardian")
        ShadowLooper.idleMainLooper()
        scrollTo("Cancelled by the guardian")

        // With the lock reported absent, the next block tap shows the PIN message and no prompt.
        screenLock(false)
        scrollTo("com.example.game")
        compose.onNodeWithTag("block_com.example.game").performClick()
        scrollTo("Set up a device PIN")
        // The check runs after both attempts: neither one set is_blocked on the server.
        assertFalse(rule("com.example.game").getBoolean("is_blocked"))
    }

    @Test
    fun screenTimeShowsTodaysUsageAndTheDailyBriefing() {
        openControls()
        section("Screen time")
        scrollTo("Daily briefing")
        // The seeded 12.0 for com.example.game shows in the briefing as "Most used:
        // com.example.game (12 min)".
        scrollTo("Most used: com.example.game (12 min)")
    }

    @Test
    fun guardianLocksTheChildsPhoneAndSetsAScreenTimeLimit() {
        openControls()
        section("Device")
        scrollTo("Lock phone now")
        // Locking asks for approval; afterwards the rules object on the server must report
        // is_manually_locked.
        compose.onNodeWithTag("lock_device").performClick()
        approve()
        until {
            // optJSONObject with ?. makes a missing rules object compare as false rather than
            // throw, so the wait simply keeps polling.
            family.json(family.guardian, "GET", "api/users/${family.childId}/device-restrictions")
                .optJSONObject("rules")?.optBoolean("is_manually_locked") == true
        }
        // The screen-time field sits in the same Device section as the lock control. 90 minutes is
        // saved under a second approval.
        compose.onNode(hasSetTextAction() and hasText("Daily screen time (minutes)")).performTextInput("90")
        compose.onNodeWithText("Save").performClick()
        approve()
        until {
            family.json(family.guardian, "GET", "api/users/${family.childId}/device-restrictions")
                .optJSONObject("rules")?.optInt("daily_screen_time_minutes") == 90
        }
        // After both saves, the latest command for the phone still desires the manual lock. So
        // saving the limit carried the earlier lock along rather than dropping it.
        val command = family.json(family.guardian, "GET", "api/users/${family.childId}/device-commands/latest")
            .getJSONObject("latest")
        assertEquals(true, command.getJSONObject("desired").getBoolean("is_manually_locked"))
    }

    @Test
    fun guardianBuildsARoutineFromATemplateAndSendsItToThePhone() {
        openControls()
        section("Routines")
        // The first save of a routine set creates version 1, whose first routine carries the
        // template's name.
        sendTemplate("School Day")
        until {
            val set = routines()
            set.getInt("version") == 1 && set.getJSONArray("routines").getJSONObject(0).getString("name") == "School Day"
        }
    }

    @Test
    fun routinesSavedOnAnotherDeviceAreNotOverwrittenWhileThePhoneIsPending() {
        // The guardian's phone sends version 1, then another device replaces it. The phone's next
        // save, still based on version 1, must be refused rather than overwrite the newer set.
        openControls()
        section("Routines")
        sendTemplate("School Day")
        until { routines().getInt("version") == 1 }
        // Another device of the guardian saves over version 1; the child's phone has applied neither.
        family.call(family.guardian, "PUT", "api/users/${family.childId}/routines",
            JSONObject().put("base_version", 1).put("timezone", "device").put("routines", JSONArray()))
        // Past the first 3-second poll of the pending command.
        repeat(300) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(4) }
        // Each of the 300 idles advances looper time by 16 ms, 4.8 s in all, before the second
        // template is sent from the now stale state.
        sendTemplate("Weekend")
        until { compose.onAllNodesWithText("changed somewhere else", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The server still holds version 2, the other device's save, after the refusal is shown.
        assertEquals(2, routines().getInt("version"))
    }

    /**
     * Reads the child's routine set from the server as the guardian.
     */
    private fun routines() = family.json(family.guardian, "GET", "api/users/${family.childId}/routines")

    /** Adds a routine from [template] and saves the set, which sends it to the child's phone. */
    private fun sendTemplate(template: String) {
        // "New routine" opens a menu of templates; the chosen template is then saved with the
        // whole set.
        scrollTo("New routine")
        compose.onNodeWithText("New routine").performClick()
        // The popup-ancestor match keeps the click on the menu entry, even if a routine with the
        // same name is already listed.
        val item = hasText(template) and hasAnyAncestor(isPopup())
        compose.waitUntil(10_000) { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(item).performClick()
        scrollTo("Save and send to phone")
        compose.onNodeWithText("Save and send to phone").performClick()
    }
}
