package com.valmevia.dgost.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

object DebugScreenCapture {
    private const val MAX_SCREENSHOT_SIDE = 1800
    private const val JPEG_QUALITY = 84

    /**
     * Captures this Activity's window as a JPEG screenshot. Falls back to
     * drawing the root view when PixelCopy does not succeed. Returns null
     * when the window has no size yet or when the capture fails.
     */
    suspend fun capture(activity: Activity, surfaceLabel: String): DebugScreenshot? {
        val view = activity.window.decorView.rootView
        // A zero-sized window cannot back a bitmap, so return before allocating one.
        if (view.width <= 0 || view.height <= 0) return null

        return runCatching {
            val source = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // If PixelCopy reports anything but success, the view hierarchy is drawn into the same
            // bitmap instead.
            if (!copyWindowPixels(activity, source)) {
                view.draw(Canvas(source))
            }
            val scaled = fitWithin(source, MAX_SCREENSHOT_SIDE)
            val bytes = scaled.toJpeg()
            // When no scaling was needed, scaled is source, so it is recycled only once, and only
            // after the JPEG bytes exist.
            if (scaled !== source) scaled.recycle()
            source.recycle()

            DebugScreenshot(
                fileName = "dgost-${surfaceLabel.toFileToken()}-${System.currentTimeMillis()}.jpg",
                mimeType = "image/jpeg",
                bytes = bytes,
            )
        }.getOrNull()
    }

    /**
     * Writes a captured screenshot's bytes to this app's private cache
     * directory and returns the written file.
     */
    suspend fun saveForSharing(activity: Activity, screenshot: DebugScreenshot): Result<File> {
        return runCatching {
            withContext(Dispatchers.IO) {
                val directory = File(activity.cacheDir, "debug-captures").apply {
                    mkdirs()
                    // mkdirs() returns false when the folder already exists, so the check is on
                    // isDirectory instead.
                    require(isDirectory) { "Could not prepare the screenshot folder." }
                }
                File(directory, screenshot.fileName).apply { writeBytes(screenshot.bytes) }
            }
        }
    }

    /**
     * Captures this Activity's own content and saves it to the app's
     * private cache as a shareable file. Does not itself launch a share
     * sheet; see [openShareSheet].
     */
    suspend fun captureForSharing(activity: Activity, surfaceLabel: String): Result<File> {
        return runCatching {
            // A null capture becomes a failed Result with this message instead of a null file.
            val screenshot = checkNotNull(capture(activity, surfaceLabel)) {
                "The app window was not ready for capture."
            }
            saveForSharing(activity, screenshot).getOrThrow()
        }
    }

    /**
     * Opens Android's own share sheet for a screenshot file already saved
     * (see [captureForSharing] or [saveForSharing]).
     */
    fun openShareSheet(activity: Activity, screenshot: File, diagnostic: String): Boolean {
        return runCatching {
            // The authority string must match the FileProvider authority the app declares, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                activity,
                "com.valmevia.dgost.and.fileprovider",
                screenshot,
            )
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, diagnostic)
                // Lets the receiving app read the content URI without its own storage access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(share, "Share dGost screenshot"))
        }.isSuccess
    }

    private suspend fun copyWindowPixels(activity: Activity, bitmap: Bitmap): Boolean {
        return suspendCancellableCoroutine { continuation ->
            PixelCopy.request(
                activity.window,
                bitmap,
                { result ->
                    if (continuation.isActive) {
                        continuation.resume(result == PixelCopy.SUCCESS)
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        }
    }

    /**
     * Makes a filesystem- and URL-safe token from a screen label.
     */
    private fun String.toFileToken(): String {
        // For example, "Home Screen!" becomes "home-screen", and a label with no letters or digits
        // becomes "screen".
        return lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "screen" }
    }

    private fun fitWithin(source: Bitmap, maxSide: Int): Bitmap {
        val largest = maxOf(source.width, source.height)
        if (largest <= maxSide) return source
        // For example, 2400x1080 gives a ratio of 0.75 and a result of 1800x810. Each side is kept
        // at least 1 so a very thin window never scales to 0.
        val ratio = maxSide.toFloat() / largest.toFloat()
        val width = (source.width * ratio).toInt().coerceAtLeast(1)
        val height = (source.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, width, height, true)
    }

    private fun Bitmap.toJpeg(): ByteArray {
        return ByteArrayOutputStream().use { output ->
            compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            output.toByteArray()
        }
    }
}
