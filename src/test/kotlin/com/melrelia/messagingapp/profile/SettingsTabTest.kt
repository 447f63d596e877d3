/*
 * Exercises the shell's Settings tab against the server StandIn starts: a too-short name, picking
 * a language and time zone, the hub's links to system settings and its subpages, sign-out, and
 * editing name, phone and avatar. Each test registers a fresh account, opens MainActivity signed
 * in through ProfilePhone and moves through the screens by visible text. Results are checked on
 * screen, through Robolectric shadows of toasts and started activities, or by reading the profile
 * back from the server with profileOf. The phone is closed after every test.
 */
package com.melrelia.messagingapp.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayInputStream
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.screens.LANGUAGES
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule
    val compose = phoneRule()
    private val phone = ProfilePhone(compose)

    @After
    fun closePhone() = phone.close()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * Reads the stored profile straight from the server with the account's bearer token, so
     * assertions see what was saved rather than what the screen shows; a missing body fails with a
     * null-pointer error.
     */
    private fun profileOf(id: String, token: String) = runBlocking {
        TestAccounts.api.getUserProfile(AuthApiService.bearer(token), id).body()!!
    }

    @Test
    fun aNameShorterThanTwoLettersIsNotSent() {
        val account = TestAccounts.register("short")
        phone.open(account).openSettings()
        phone.tap("Account & profile")
        // The single letter is padded with spaces; the toast and the server username still
        // matching the registered one together show that nothing was sent.
        phone.field("Name").performTextReplacement(" x ")
        phone.tap("Save Profile")
        assertEquals("Name too short", ShadowToast.getTextOfLatestToast())
        assertEquals(account.username, profileOf(account.userId!!, account.token).username)
    }

    @Test
    fun languageAndTimeZoneArePickedFromTheirLists() {
        phone.open(TestAccounts.register("region")).openSettings()
        phone.tap("Privacy & security")
        // Any listed language other than English is picked, so the test relies only on English
        // being in the list along with at least one other entry; first throws otherwise.
        val language = LANGUAGES.first { it != "English" }
        phone.tap("English")
        phone.waitFor("Select Language")
        phone.tap(language)
        phone.waitFor(language)
        // The closed dialog, with the chosen name now shown where English was, confirms the pick
        // was applied.
        assertFalse(phone.shows("Select Language"))
        phone.tap("UTC")
        phone.waitFor("Select Timezone")
        assertTrue(phone.shows("Select Timezone"))
    }

    @Test
    fun theHubLeadsToSafetyFamilyAndBack() {
        phone.open(TestAccounts.register("hub")).openSettings()
        // A plain account has no administration entry.
        assertFalse(phone.shows("Administration"))
        phone.tap("Device permissions & background operation")
        // nextStartedActivity takes the oldest recorded start and removes it, so the later check
        // after the accessibility tap sees only that intent.
        phone.scenario.onActivity {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        phone.tap("Safety & device")
        phone.tap("Open Accessibility Settings")
        phone.scenario.onActivity {
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        // The back label has two spaces after the chevron and must match exactly, because tap
        // finds nodes by their full text.
        phone.tap("‹  Back")
        phone.tap("Family, invitations & sharing")
        phone.waitFor("Invite your circle")
        phone.tap("‹  Back")
        phone.waitFor("Your account & preferences")
    }

    @Test
    fun signOutFromSettingsReturnsToSignIn() {
        val account = TestAccounts.register("leaving")
        phone.open(account).openSettings()
        phone.tap("Sign out")
        phone.waitFor("Password")
        // The session store is read in the activity's context; null means sign-out cleared the
        // stored session.
        phone.scenario.onActivity { assertNull(com.melrelia.messagingapp.utils.SessionManager.getSession(it)) }
    }

    @Test
    fun editsTheAccountAndItsAvatarFromSettings() {
        val account = TestAccounts.register("settings")
        phone.open(account).openSettings()
        phone.tap("Account & profile")
        phone.field("Name").performTextReplacement("Renamed Parent")
        phone.field("Phone (WhatsApp #)").performTextReplacement("+15550100")
        phone.tap("Save Profile")
        // The save runs asynchronously, so the server is polled until the new name is stored
        // before the phone number is compared.
        phone.until { profileOf(account.userId!!, account.token).username == "Renamed Parent" }
        assertEquals("+15550100", profileOf(account.userId!!, account.token).phone_number)

        // The camera badge opens the system picker; the picked image is uploaded and becomes the avatar.
        val picked = Uri.parse("content://media/picked/1")
        // The picked URI is backed by four fixed bytes so that the content resolver can open it
        // when the app reads the image.
        phone.scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        }
        phone.tap("📷")
        phone.scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // Success shows first as a picture URL stored on the server and then as the confirmation
        // toast.
        phone.until { profileOf(account.userId!!, account.token).profile_picture_url != null }
        phone.until { ShadowToast.getTextOfLatestToast() == "Profile image updated!" }
    }

}
