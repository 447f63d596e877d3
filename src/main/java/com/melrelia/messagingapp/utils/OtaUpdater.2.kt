/*
 * Checks a server for a newer version code, downloads the package over HTTP into app storage, and
 * hands an install intent to the caller once the file passes a signature check. All progress is
 * published through one StateFlow of OtaDownloadState. Its phase moves from Downloading to Ready,
 * then to Installing via takeInstallerIntent, and then back to the default state or to Failed
 * through installationFinished, retryInstallation and dismissDownloadStatus. Downloads run on a
 * shared IO scope, and downloadAndInstall starts no new job while one is still active.
 * Release-notes links must pass a strict HTTPS host and path check before they are opened in a
 * custom tab or a browser.
 */
package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import com.melrelia.messagingapp.session.AuthHttp
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object OtaUpdater {
    /**
     * SupervisorJob stops one failed child coroutine from cancelling the scope, so later checks
     * and downloads can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _downloadState = MutableStateFlow(OtaDownloadState())
    val downloadState: StateFlow<OtaDownloadState> = _downloadState.asStateFlow()

    /**
     * Kept so downloadAndInstall can refuse to start a second download while one is active.
     */
    private var downloadJob: Job? = null
    /**
     * Set each time a download is accepted, so retryDownload can repeat the same address.
     */
    private var lastUrl: String? = null

    /**
     * Fetches update metadata with the shared authenticated HTTP client and returns it only when
     * its versionCode is strictly greater than the installed longVersionCode; for example, server
     * 42 against installed 42 gives null.
     */
    suspend fun checkForUpdates(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val client = AuthHttp.base
            val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val apiService = retrofit.create(UpdateApiService::class.java)
            val update = apiService.checkForUpdates()

            val currentVersionCode =
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            if (update.versionCode > currentVersionCode) update else null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure is reported as "no update available".
            null
        }
    }

    fun checkAndDownloadUpdate(context: Context) {
        // The application context keeps the coroutine from holding an Activity after that Activity
        // has finished.
        val appContext = context.applicationContext
        scope.launch {
            val update = checkForUpdates(appContext)
            if (update != null) {
                downloadAndInstall(appContext, update.downloadUrl)
            } else {
                // The toast has to be shown on the main thread, while this coroutine runs on IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        appContext,
                        "No update is available, or the update server could not be reached.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Synchronized together with the isActive check so that two callers cannot both start a job; a
     * call made while a download is active returns without changing the state or lastUrl.
     */
    @Synchronized
    fun downloadAndInstall(
        context: Context,
        urlString: String,
        onProgress: ((Float, String) -> Unit)? = null
    ) {
        if (downloadJob?.isActive == true) return
        val appContext = context.applicationContext
        lastUrl = urlString
        // Replaces the whole state, clearing any earlier progress, apkPath or failure.
        _downloadState.value = OtaDownloadState(
            phase = OtaPhase.Downloading,
            status = "Connecting to server…"
        )

        downloadJob = scope.launch {
            var connection: HttpURLConnection? = null
            var downloadFile: File? = null
            try {
                connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 30_000
                }
                connection.connect()
                // Any status other than 200 goes to the catch block and ends in Failed.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("Server returned ${connection.responseCode}")
                }

                // This is -1 when the server sends no length; in that case progress is shown in
                // kilobytes and hasKnownSize is false.
                val contentLength = connection.contentLengthLong
                // Falls back to an internal updates folder when external storage is unavailable.
                val downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: File(appContext.filesDir, "updates").also { it.mkdirs() }
                val outputFile = File(downloadsDir, "FamilyAppUpdate.apk")
                // The copy goes to a .part file that is renamed afterwards, so the final name only
                // receives a file whose copy has finished.
                downloadFile = File(downloadsDir, "FamilyAppUpdate.apk.part")

                _downloadState.value = _downloadState.value.copy(
                    hasKnownSize = contentLength > 0,
                    status = "Downloading…"
                )
                connection.inputStream.use { input ->
                    FileOutputStream(downloadFile).use { output ->
                        copyUpdateDownload(input, output, contentLength) { progress, copiedBytes ->
                            val status = if (contentLength > 0) {
                                "Downloading… ${(progress * 100).toInt()}%"
                            } else "Downloading… ${copiedBytes / 1024} KB"
                            // For example, progress 0.375 gives "Downloading… 37%"; without a
                            // length, 2560000 copied bytes gives "Downloading… 2500 KB".
                            _downloadState.value = _downloadState.value.copy(
                                progress = progress,
                                status = status
                            )
                            // The callback is posted to the main thread so UI code can run inside
                            // it; the state flow itself is updated directly.
                            onProgress?.let { callback ->
                                scope.launch(Dispatchers.Main) { callback(progress, status) }
                            }
                        }
                    }
                }

                // The old package is removed first so renameTo has a free target name.
                if (outputFile.exists() && !outputFile.delete()) {
                    throw IllegalStateException("Could not replace the previous update")
                }
                if (!downloadFile.renameTo(outputFile)) {
                    throw IllegalStateException("Could not finalize the update")
                }
                // The check runs after the rename, so a rejected file has to be deleted explicitly
                // here.
                if (!isSignedLikeInstalledApp(appContext, outputFile)) {
                    outputFile.delete()
                    throw IllegalStateException("The downloaded update is not signed by this app's publisher")
                }
                _downloadState.value = OtaDownloadState(
                    phase = OtaPhase.Ready,
                    progress = 1f,
                    hasKnownSize = true,
                    status = "Download complete. Opening installer…",
                    apkPath = outputFile.absolutePath
                )
            } catch (e: Exception) {
                // This removes only the partial file; the renamed file is deleted only when the
                // signature check fails.
                downloadFile?.delete()
                // copy keeps the last progress value, so the UI can still show how far the
                // download got.
                _downloadState.value = _downloadState.value.copy(
                    phase = OtaPhase.Failed,
                    status = "Update failed: ${e.message ?: "Please try again."}"
                )
            } finally {
                // Runs on both success and failure, so the caller's callback receives the final
                // progress and status.
                connection?.disconnect()
                withContext(Dispatchers.Main) {
                    onProgress?.invoke(_downloadState.value.progress, _downloadState.value.status)
                }
            }
        }
    }

    /**
     * Accepts the file only if it parses as a package with this app's package name and every
     * signer in it is a certificate the installed app also has; an unreadable archive or an empty
     * signer list is rejected.
     */
    private fun isSignedLikeInstalledApp(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: return false
        if (archive.packageName != context.packageName) return false
        val signers = archive.signingInfo?.apkContentsSigners
        if (signers.isNullOrEmpty()) return false
        return signers.all { signer ->
            pm.hasSigningCertificate(
                context.packageName,
                signer.toByteArray(),
                PackageManager.CERT_INPUT_RAW_X509
            )
        }
    }

    /**
     * Returns an intent only in the Ready phase with a stored path, and moves the state to
     * Installing at the same time, so a second call returns null until retryInstallation restores
     * Ready.
     */
    @Synchronized
    fun takeInstallerIntent(context: Context): Intent? {
        val state = _downloadState.value
        if (state.phase != OtaPhase.Ready) return null
        val path = state.apkPath ?: return null
        return try {
            // The authority must match a FileProvider declared for packageName.fileprovider, and
            // the file must lie in one of its configured paths, otherwise this throws.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(path)
            )
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Asks the installer to report a result back to the launching activity, which the
                // caller can then pass to installationFinished.
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.also {
                _downloadState.value = state.copy(
                    phase = OtaPhase.Installing,
                    status = "Waiting for Android to install the update…"
                )
            }
        } catch (_: Exception) {
            // A failure to build the URI is turned into the Failed state instead of being thrown
            // to the caller.
            installationFinished(false)
            null
        }
    }

    /**
     * Success resets to the default state; failure keeps apkPath so retryInstallation can go back
     * to Ready without downloading again.
     */
    fun installationFinished(success: Boolean) {
        _downloadState.value = if (success) {
            OtaDownloadState()
        } else {
            _downloadState.value.copy(
                phase = OtaPhase.Failed,
                status = "Installation did not complete. You can retry installing the downloaded update."
            )
        }
    }

    fun retryInstallation() {
        // Only moves back to Ready when a downloaded file path is known.
        if (_downloadState.value.apkPath != null) {
            _downloadState.value = _downloadState.value.copy(phase = OtaPhase.Ready)
        }
    }

    fun retryDownload(context: Context) {
        // Does nothing before the first download attempt, because lastUrl is still null at that
        // point.
        lastUrl?.let { downloadAndInstall(context, it) }
    }

    fun dismissDownloadStatus() {
        // Only Idle and Failed are cleared; any other phase is left as it is.
        if (_downloadState.value.phase in setOf(OtaPhase.Idle, OtaPhase.Failed)) {
            _downloadState.value = OtaDownloadState()
        }
    }

    fun isValidReleaseNotesUrl(urlString: String?): Boolean {
        // Whitespace, control characters and backslashes are rejected before parsing.
        if (urlString.isNullOrBlank() ||
            urlString.any { it.isWhitespace() || it.isISOControl() } ||
            '\\' in urlString
        ) return false
        return try {
            val uri = URI(urlString)
            // Every check must hold: an absolute https URL on the one allowed host, the default
            // port, no user info, and a path under /blog/ both as written and after dot segments
            // are normalized, so "/blog/../admin" fails.
            uri.isAbsolute && !uri.isOpaque &&
                uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("releasenotes.example", ignoreCase = true) &&
                (uri.port == -1 || uri.port == 443) &&
                uri.userInfo == null &&
                uri.rawUserInfo == null &&
                uri.rawAuthority?.contains('@') != true &&
                uri.path.startsWith("/blog/") &&
                uri.normalize().path.startsWith("/blog/")
        } catch (_: Exception) {
            false
        }
    }

    fun openReleaseNotes(context: Context, urlString: String?): Boolean {
        if (!isValidReleaseNotesUrl(urlString)) return false
        if (urlString == null) return false
        val uri = Uri.parse(urlString)
        return try {
            // Tries a custom tab first; if launching it throws, a plain ACTION_VIEW intent is
            // tried, and false means neither could be started.
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build().apply {
                    // A new task lets a non-Activity context launch the tab.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                .launchUrl(context, uri)
            true
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
