/*
 * Forwards a WebView's main-frame page lifecycle, current URL, load failures and the tenant's
 * module list to callbacks supplied by its owner. When a page starts, it signals the start and
 * then the URL. When a page finishes, it signals the finish and the URL, flushes cookies, and runs
 * a script whose string result is parsed into a module set. URL interception and error reporting
 * act only on main-frame requests, so iframe navigations and subresource failures pass through
 * unreported.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PortalWebViewClient(
    private val onMainFrameStarted: () -> Unit,
    private val onLocationChanged: (String) -> Unit,
    private val onModulesChanged: (Set<String>) -> Unit,
    private val context: Context,
    private val onMainFrameError: (PortalLoadError) -> Unit,
    private val onMainFrameFinished: () -> Unit = {},
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        onMainFrameStarted()
        onLocationChanged(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        onMainFrameFinished()
        onLocationChanged(url)
        // Writes the in-memory cookie store to persistent storage after each finished page.
        CookieManager.getInstance().flush()
        // Reads the tenant's enabled modules from the page's data-page attribute as a comma-separated list.
        view.evaluateJavascript(
            """
            (function() {
                try {
                    var app = document.getElementById('app');
                    var raw = app && app.getAttribute('data-page');
                    if (!raw) return '__unknown__';
                    var props = JSON.parse(raw).props;
                    var tenant = props && props.auth && props.auth.tenant;
                    var modules = tenant && tenant.product && tenant.product.modules;
                    return Array.isArray(modules) ? modules.join(',') : '__unknown__';
                } catch (error) {
                    return '__unknown__';
                }
            })();
            """.trimIndent(),
        ) { value ->
            val rawText = value
                ?.removeSurrounding("\"")
                ?.replace("\\\"", "\"")
                ?: return@evaluateJavascript
            // The script's result arrives JSON-encoded, so the outer quotes are stripped and
            // escaped quotes restored before this check; the sentinel means no module array was
            // found, and onModulesChanged is then not called at all.
            if (rawText == "__unknown__") return@evaluateJavascript
            // Example: the text "crm, billing,,crm" gives the set {crm, billing}, because pieces
            // are trimmed, blanks are dropped and duplicates collapse; an empty array joins to an
            // empty string, which gives an empty set.
            onModulesChanged(
                rawText
                    .split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toSet(),
            )
        }
    }

    // Main-frame navigations to untrusted URLs are handed to an external app.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the URL itself, so iframe navigations are never
        // redirected.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        if (PortalNavigation.isTrusted(url)) return false
        context.openExternal(url)
        // Returning true cancels the in-WebView load once openExternal has been handed the URL.
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // A null or blank error description falls back to a fixed message.
        if (!request.isForMainFrame) return
        onMainFrameError(
            PortalLoadError(
                url = request.url.toString(),
                code = error.errorCode,
                description = error.description?.toString()?.ifBlank { "WebView network error" } ?: "WebView network error",
            ),
        )
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // The HTTP status becomes the error code, and the X-Request-Id header is matched
        // case-insensitively; requestId is null when either the header or the header map is
        // absent.
        if (!request.isForMainFrame) return
        onMainFrameError(
            PortalLoadError(
                url = request.url.toString(),
                code = errorResponse.statusCode,
                description = (errorResponse.reasonPhrase ?: "").ifBlank { "Stay returned an HTTP error" },
                requestId = errorResponse.responseHeaders?.entries
                    ?.firstOrNull { it.key.equals("X-Request-Id", ignoreCase = true) }
                    ?.value,
            ),
        )
    }
}
