/*
 * Checks the over-the-air update flow from the Settings screen against a release published to the
 * server at StandIn.baseUrl. Before each test, the last installation is marked finished and the
 * installed package is recorded as signed by a fixed publisher. offerApkSignedBy then publishes a
 * release with a very high versionCode and tells the shadow package manager which signer the
 * downloaded APK file will report. The app is expected either to hand the file to the system
 * installer or to refuse it, with ShadowSignedPackageManager answering the signature comparison.
 */
package com.melrelia.messagingapp.support

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
import com.melrelia.messagingapp.support.SupportDesk.tap
import com.melrelia.messagingapp.support.SupportDesk.waitFor
import com.melrelia.messagingapp.utils.OtaPhase
import com.melrelia.messagingapp.utils.OtaUpdater
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

/**
 * In name order: a finished download's last step runs on the main looper, which stops with its
 * test, so a download is the last thing a test here starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSignedPackageManager::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppUpdateTest {
    /**
     * JUnit builds a new instance for each test method, so this register call runs once per test.
     */
    private val phone = TestAccounts.register("phone")
    private val context: Context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // BeforeClass runs before any test instance is created, so the server is already up when
        // the field initialisers call it.
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Before
    fun installedAppIsSignedByItsPublisher() {
        // Each test starts from a finished installation; the first test ends with the phase still
        // at Installing.
        OtaUpdater.installationFinished(true)
        // The installed package's signers are the bytes of the publisher name, which the app's
        // signature check compares against.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy("famsafe")
    }

    /**
     * The signature is built from the publisher string's bytes, so two calls with the same name
     * compare equal byte for byte.
     */
    private fun signedBy(publisher: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(publisher.toByteArray()))) }

    private fun release(method: String, body: JSONObject = JSONObject()) {
        // Publishes (PUT) or withdraws (DELETE) the server's release; check fails the test on any
        // unsuccessful response.
        OkHttpClient().newCall(Request.Builder().url("${StandIn.baseUrl}api/update/release")
            .method(method, body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
    }

    /** The stand-in offers a newer release whose APK the package manager reads as signed by [publisher]. */
    private fun offerApkSignedBy(publisher: String) {
        // versionCode 2,000,000,000 sits just under Int.MAX_VALUE (2,147,483,647), so any
        // installed build with a lower code sees this offer as newer.
        release("PUT", JSONObject().put("versionCode", 2_000_000_000).put("versionName", "9.0").put("releaseNotes", "Faster maps")
            .put("apk", Base64.getEncoder().encodeToString("apk of $publisher".toByteArray())))
        // This is the path where the download is expected to land. Registering archive info for it
        // makes the package manager report the chosen signer when the app inspects that file.
        val apk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FamilyAppUpdate.apk")
        shadowOf(context.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = context.packageName; signingInfo = signedBy(publisher) })
    }

    private fun checkFromSettings() {
        TestAccounts.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Settings")
        compose.tap("App updates")
    }

    /**
     * Drains started activities until the first ACTION_VIEW intent. Any activities before it are
     * consumed, and null means none was started.
     */
    private fun installer(): Intent? = generateSequence { shadowOf(context as android.app.Application).nextStartedActivity }
        .firstOrNull { it.action == Intent.ACTION_VIEW }

    @Test
    fun anOfferedUpdateDownloadsAndOpensThePackageInstaller() {
        offerApkSignedBy("famsafe")
        checkFromSettings()

        var install: Intent? = null
        // Polls for up to 15 seconds while the download finishes.
        compose.waitUntil(15_000) { install = installer(); install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("${context.packageName}.fileprovider", install!!.data?.authority)
        // Masking the flags compares only the read-grant bit, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Once the installer has been opened, the updater's phase stays at Installing.
        assertEquals(OtaPhase.Installing, OtaUpdater.downloadState.value.phase)
    }

    @Test
    fun anApkFromAnotherPublisherIsRefusedAndNoOfferSaysSo() {
        offerApkSignedBy("someone-else")
        checkFromSettings()
        // The APK's signer differs from the installed package's, so the failure text shows and no
        // installer is opened.
        compose.waitFor("Update failed: The downloaded update is not signed by this app's publisher")
        assertNull(installer())

        // With the release withdrawn and the failure status dismissed, tapping App updates again
        // asks the server and reports in a toast that no update is available.
        release("DELETE")
        OtaUpdater.dismissDownloadStatus()
        compose.tap("App updates")
        waitFor("the no-update notice") { ShadowToast.getTextOfLatestToast()?.startsWith("No update is available") == true }
    }
}
