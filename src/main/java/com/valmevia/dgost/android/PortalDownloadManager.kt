/*
 * Hands a portal file download to the system DownloadManager. The URL must first pass
 * PortalNavigation.isTrusted. The file name is guessed from the URL, Content-Disposition and MIME
 * type. The WebView's cookies and user agent are copied onto the request so the server sees the
 * same session. Returns true only after the request is queued and a toast is shown.
 */
package com.valmevia.dgost.android

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

object PortalDownloadManager {
    fun enqueue(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ): Boolean {
        if (!PortalNavigation.isTrusted(url)) return false

        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("Downloading from dGost")
            setMimeType(mimeType)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saves into the app-specific external downloads folder, which needs no storage
            // permission.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            userAgent?.takeIf(String::isNotBlank)?.let { addRequestHeader("User-Agent", it) }
        }

        // If the DownloadManager service is missing, this returns false without showing anything.
        val downloadManager = context.getSystemService(DownloadManager::class.java) ?: return false
        downloadManager.enqueue(request)
        Toast.makeText(context, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        return true
    }
}
