/*
 * Fetches a release manifest from the primary host, falling back to the mirror, and accepts it
 * only if its download URL passes AppUpdatePolicy. The caller then downloads the APK into the
 * cache, where the file is kept only when its SHA-256 matches the manifest, and passes it to
 * install. Network steps run on Dispatchers.IO and report errors through Result, while install is
 * a plain call that may first send the user to the unknown-sources settings.
 */
package com.valmevia.dgost.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * check tries these in list order, and the first one that yields a valid manifest decides the
 * result.
 */
private val UPDATE_MANIFEST_URLS = listOf(
    "https://primary.example/android/latest.json",
    "https://mirror.example/app/latest.json"
)
/**
 * Used as the release page when a manifest omits release_page_url or leaves it blank.
 */
private const val PRIMARY_RELEASE_PAGE_URL = "https://primary.example/android/"

/**
 * Checks the hosted release manifests, downloads a newer APK into the cache's updates folder,
 * verifies its SHA-256 and hands it to Android's package installer.
 */
internal class HostedAppUpdater {
    /**
     * Reads the primary manifest, then the mirror. Success with null means this version is current.
     */
    suspend fun check(currentVersionName: String, currentVersionCode: Int): Result<AppUpdateInfo?> =
        withContext(Dispatchers.IO) {
            // Only the latest error is kept, so when both manifests fail, the mirror's error is
            // the one reported.
            var failure: Throwable? = null
            for (manifestUrl in UPDATE_MANIFEST_URLS) {
                val manifest = runCatching { readManifest(manifestUrl) }
                manifest.onSuccess { update ->
                    val newer = AppUpdatePolicy.isNewer(
                        currentVersionName,
                        currentVersionCode,
                        update.versionName,
                        update.versionCode,
                    )
                    // Returns on the first manifest that parses, so the mirror is not consulted
                    // once the primary answers, even when the primary reports no newer version.
                    return@withContext Result.success(update.takeIf { newer })
                }
                failure = manifest.exceptionOrNull()
            }
            Result.failure(failure ?: IllegalStateException("No release manifest answered."))
        }

    /**
     * The file is kept only when its SHA-256 matches the manifest; otherwise it is deleted.
     */
    suspend fun downloadAndVerify(context: Context, update: AppUpdateInfo): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                // mkdirs returns false when the folder already exists, so the isDirectory check is
                // what confirms the folder is usable.
                val directory = File(context.cacheDir, UPDATE_DIRECTORY).apply {
                    mkdirs()
                    require(isDirectory) { "Could not prepare the update folder." }
                }
                // Because the file is named by version code, downloading the same release again
                // overwrites the earlier file.
                val target = File(directory, "dgost-${update.versionCode}.apk")
                val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 60_000
                    connection.useCaches = false
                    // Any status other than 200 fails the Result before anything is written to the
                    // target.
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                        "The release host returned ${connection.responseCode}."
                    }
                    connection.inputStream.use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                } finally {
                    connection.disconnect()
                }
                // The hash is taken from the file on disk after the streams are closed; case is
                // ignored even though readManifest already lowercases the expected value.
                if (!target.sha256().equals(update.sha256, ignoreCase = true)) {
                    target.delete()
                    error("The download does not match its published SHA-256 checksum.")
                }
                target
            }
        }

    /**
     * Returns false when Android does not yet let this app request installs; the settings page
     * for that permission is opened instead, and the install resumes when the app returns.
     */
    fun install(context: Context, file: File): Boolean {
        // When install requests are not allowed, the per-app settings page is opened and any
        // failure to open it is swallowed; the caller must call install again later.
        if (!context.packageManager.canRequestPackageInstalls()) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return false
        }
        // The authority is the one the app's FileProvider declares (see DebugScreenCapture).
        val uri = FileProvider.getUriForFile(context, "com.valmevia.dgost.and.fileprovider", file)
        // The read grant lets the installer open the content URI, and NEW_TASK is required because
        // the context may not be an Activity.
        val installer = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // False here means no app could handle the install intent.
        return try {
            context.startActivity(installer)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun readManifest(manifestUrl: String): AppUpdateInfo {
        val connection = URL(manifestUrl).openConnection() as HttpURLConnection
        val text = try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "The release manifest returned ${connection.responseCode}."
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        // A missing version_name, download_url or sha256 throws JSONException, which check catches
        // before trying the next manifest. A missing version_code becomes 0, which makes isNewer
        // compare names instead.
        val root = JSONObject(text)
        val update = AppUpdateInfo(
            versionName = root.getString("version_name"),
            versionCode = root.optInt("version_code", 0),
            downloadUrl = root.getString("download_url"),
            releasePageUrl = root.optString("release_page_url").ifBlank { PRIMARY_RELEASE_PAGE_URL },
            sha256 = root.getString("sha256").lowercase(),
        )
        // A manifest that points anywhere but the two release folders is not offered.
        require(AppUpdatePolicy.isTrustedDownload(update.downloadUrl)) { "The release manifest names an untrusted download." }
        return update
    }

    private companion object {
        // Inside the app's cache; the FileProvider's file_paths must cover it.
        const val UPDATE_DIRECTORY = "updates"
    }
}

/**
 * Streams the file through the digest in DEFAULT_BUFFER_SIZE chunks, so the whole APK is never
 * held in memory, and renders the hash as lowercase hex with two digits per byte.
 */
private fun File.sha256(): String =
    inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

private fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
