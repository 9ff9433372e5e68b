package com.valmevia.dgost.android

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private var activeWebView: WebView? = null
    private var restoredWebViewState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel is set up before any content is composed.
        SecureMobileChannel.initialize(applicationContext)
        // Screen capture and recents thumbnails are allowed; the flag is cleared on every resume
        // as well.
        allowScreenCapture()
        // Under this key onSaveInstanceState stores the WebView state; null on first launch.
        restoredWebViewState = savedInstanceState?.getBundle("dGost.webViewState")
        setContent {
            DGostApp(restoredWebViewState) { webView -> activeWebView = webView }
        }
    }

    override fun onResume() {
        super.onResume()
        allowScreenCapture()
    }

    private fun allowScreenCapture() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setRecentsScreenshotEnabled needs Android 13 (TIRAMISU) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If no WebView has been reported yet, no state is saved.
        activeWebView?.let { webView ->
            val webState = Bundle()
            webView.saveState(webState)
            outState.putBundle("dGost.webViewState", webState)
        }
        super.onSaveInstanceState(outState)
    }
}
