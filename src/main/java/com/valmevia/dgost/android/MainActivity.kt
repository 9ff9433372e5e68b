/*
 * Hosts one Compose tree that layers a portal WebView, native workspace screens and full-screen
 * overlays, all switched by flags held in DGostApp. The activity keeps the WebView handed back
 * through a callback so it can write the page history into the saved-instance bundle; on
 * recreation that bundle goes back to PortalWebView. The navigation helpers in DGostApp each set
 * the same group of show flags together. Background work (company workspace, update check and
 * download, debug reports) runs in a main-dispatcher coroutine scope, with a busy flag per task
 * that makes a repeated request return early. Text size, operating country and the debug-comment
 * choice persist in the "dgost_display" preferences.
 */
package com.valmevia.dgost.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the WebView state round trip across recreation and re-enables screen capture on every
 * create and resume.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set by the DGostApp callback once PortalWebView creates its view; stays null until then and
     * is read only in onSaveInstanceState.
     */
    private var activeWebView: WebView? = null
    /**
     * The WebView bundle from the previous instance, or null on a first launch or when none was
     * saved.
     */
    private var restoredWebViewState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs with the application context before setContent, so it happens ahead of the first
        // composition.
        SecureMobileChannel.initialize(applicationContext)
        allowScreenCapture()
        // Reads the nested bundle written by onSaveInstanceState under WEB_VIEW_STATE_KEY.
        restoredWebViewState = savedInstanceState?.getBundle(WEB_VIEW_STATE_KEY)
        setContent {
            // The callback stores the view so this activity can save its state later.
            DGostApp(restoredWebViewState) { webView -> activeWebView = webView }
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeated on every resume, so the window stays capturable whenever it comes back to the
        // foreground.
        allowScreenCapture()
    }

    private fun allowScreenCapture() {
        // Clearing FLAG_SECURE lets the system take screenshots and show the window's content in
        // recents.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setRecentsScreenshotEnabled only exists from API 33, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(true)
        }
    }

    /**
     * Saves before calling super. When no WebView exists yet nothing is stored, and the next
     * PortalWebView falls back to loading the Calendar page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        activeWebView?.let { webView ->
            val webState = Bundle()
            // saveState writes the back/forward history into a separate bundle, which is nested
            // under one key of the outgoing bundle.
            webView.saveState(webState)
            outState.putBundle(WEB_VIEW_STATE_KEY, webState)
        }
        super.onSaveInstanceState(outState)
    }
}


/**
 * Root composable. It holds every piece of screen state as local Compose state and defines the
 * helpers that change it. It draws the optional tablet rail, the top bar, the module action bar,
 * the always-present WebView, native screens and overlays. Dialogs sit on top, and a BackHandler
 * unwinds overlays in a fixed order.
 */
@Composable
fun DGostApp(
    restoredWebViewState: Bundle?,
    onWebViewReady: (WebView) -> Unit,
) {
    DGostTheme {
        val context = LocalContext.current
        // Remembered, so the preferences lookup happens once per composition, not on every
        // recomposition.
        val preferences = remember {
            context.getSharedPreferences("dgost_display", Context.MODE_PRIVATE)
        }
        // The cast requires the hosting context to be a LifecycleOwner, which MainActivity is as a
        // ComponentActivity; any other host would throw here.
        val lifecycleOwner = context as LifecycleOwner
        // The updater and both API clients are created once and reused for every request made from
        // this composition.
        val updater = remember { HostedAppUpdater() }
        val debugReportApi = remember { DebugReportApi() }
        val workspaceApi = remember { WorkspaceApi() }
        // Results are handled on the main thread, where toasts and the WebView may be used.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        var webView by remember { mutableStateOf<WebView?>(null) }
        // Navigation flags use rememberSaveable and survive recreation. The loading, dialog and
        // request state below uses remember and resets to its defaults; for example, pageProgress
        // returns to 0 and isPortalLoading to true.
        var selectedDestination by rememberSaveable { mutableStateOf<WorkspaceDestination?>(null) }
        var showReceptionHome by rememberSaveable { mutableStateOf(true) }
        var showSettings by rememberSaveable { mutableStateOf(false) }
        var showHelp by rememberSaveable { mutableStateOf(false) }
        var showMrzScan by rememberSaveable { mutableStateOf(false) }
        var showPortal by rememberSaveable { mutableStateOf(false) }
        // Passed as refreshKey to native screens. Incrementing it is how refreshes, company
        // switches and the scanner's completion make those screens reload.
        var nativeRefreshKey by rememberSaveable { mutableIntStateOf(0) }
        // Progress 0 to 100 from the chrome client; the indicator divides it by 100.
        var pageProgress by remember { mutableIntStateOf(0) }
        var isPortalLoading by remember { mutableStateOf(true) }
        // Set by the WebView client on a main-frame failure. Every navigation helper except
        // openMrzScan clears it.
        var portalLoadError by remember { mutableStateOf<PortalLoadError?>(null) }
        var showCompanyPicker by remember { mutableStateOf(false) }
        var showUpdatePrompt by remember { mutableStateOf(false) }
        // Null until known. It is written by both the workspace snapshot and the modules reported
        // by the page, so whichever arrives last wins.
        var enabledModules by remember { mutableStateOf<Set<String>?>(null) }
        var companyWorkspace by remember { mutableStateOf<CompanyWorkspaceSnapshot?>(null) }
        var isLoadingCompanies by remember { mutableStateOf(false) }
        var isSwitchingCompany by remember { mutableStateOf(false) }
        var availableUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }
        var updateStatus by remember { mutableStateOf("No update check has completed yet.") }
        var isCheckingUpdate by remember { mutableStateOf(false) }
        var isDownloadingUpdate by remember { mutableStateOf(false) }
        // Kept after a download so the resume observer can retry installing once the user has
        // allowed installs from this app.
        var pendingUpdateFile by remember { mutableStateOf<File?>(null) }
        // Read once from "portal_text_zoom", defaulting to Comfortable's zoom; fromStoredZoom
        // turns the stored percentage back into a size.
        var portalTextSize by rememberSaveable {
            mutableStateOf(
                PortalTextSize.fromStoredZoom(preferences.getInt("portal_text_zoom", PortalTextSize.Comfortable.zoomPercent)),
            )
        }
        // Read from "operating_country", defaulting to Slovenia's code; fromStoredCode turns the
        // stored code back into a country.
        var operatingCountry by rememberSaveable {
            mutableStateOf(
                OperatingCountry.fromStoredCode(preferences.getString("operating_country", OperatingCountry.Slovenia.code)),
            )
        }
        var debugCommentEnabled by rememberSaveable {
            mutableStateOf(preferences.getBoolean("debug_comment_enabled", false))
        }
        var isSendingDebugCapture by remember { mutableStateOf(false) }
        // A screenshot waiting for the comment dialog. While it is non-null, new captures are
        // refused and the dialog is shown.
        var pendingDebugScreenshot by remember { mutableStateOf<DebugScreenshot?>(null) }
        // These three hold the label, diagnostic and comment for the pending screenshot until the
        // dialog sends it.
        var pendingDebugSurface by remember { mutableStateOf("") }
        var pendingDebugDiagnostic by remember { mutableStateOf("") }
        var debugComment by remember { mutableStateOf("") }
        // Updated by MrzScanScreen's onRequestRecorded and added to diagnostics only for check-in
        // or scanner captures.
        var protectedDebugNote by remember { mutableStateOf("No check-in request recorded yet.") }

        fun setPortalTextSize(size: PortalTextSize) {
            portalTextSize = size
            // apply writes the preference asynchronously; the Compose state has already changed,
            // so the UI does not wait for it.
            preferences.edit().putInt("portal_text_zoom", size.zoomPercent).apply()
        }

        fun setOperatingCountry(country: OperatingCountry) {
            // A country that is not available is ignored, and neither the state nor the stored
            // preference changes.
            if (!country.available) return
            operatingCountry = country
            preferences.edit().putString("operating_country", country.code).apply()
        }

        fun setDebugCommentEnabled(enabled: Boolean) {
            debugCommentEnabled = enabled
            preferences.edit().putBoolean("debug_comment_enabled", enabled).apply()
        }

        fun applyCompanyWorkspace(snapshot: CompanyWorkspaceSnapshot) {
            companyWorkspace = snapshot
            // The snapshot's module set replaces whatever the page reported earlier.
            enabledModules = snapshot.enabledModules
        }

        fun refreshCompanyWorkspace() {
            // Skipped while a load or a company switch is running, so two results cannot race each
            // other.
            if (isLoadingCompanies || isSwitchingCompany) return
            isLoadingCompanies = true
            scope.launch {
                when (val result = workspaceApi.load()) {
                    is CompanyWorkspaceResult.Ready -> applyCompanyWorkspace(result.snapshot)
                    // SignInRequired drops the snapshot. Failed keeps the previous one unchanged.
                    CompanyWorkspaceResult.SignInRequired -> companyWorkspace = null
                    is CompanyWorkspaceResult.Failed -> Unit
                }
                // Cleared after every outcome, so a failed load does not block the next one.
                isLoadingCompanies = false
            }
        }

        fun switchCompany(company: CompanyWorkspace) {
            if (isSwitchingCompany) return
            // Picking the company that is already current does nothing, and neither does a pick
            // made during another switch.
            if (company.id == companyWorkspace?.current?.id) return
            isSwitchingCompany = true
            scope.launch {
                when (val result = workspaceApi.switchTo(company.id)) {
                    is CompanyWorkspaceResult.Ready -> {
                        applyCompanyWorkspace(result.snapshot)
                        // A successful switch resets every navigation flag back to the reception
                        // home and clears any load error.
                        selectedDestination = null
                        showSettings = false
                        showHelp = false
                        showMrzScan = false
                        showPortal = false
                        showReceptionHome = true
                        portalLoadError = null
                        // Makes the native screens reload for the new company.
                        nativeRefreshKey += 1
                        // clearCache(true) also removes disk cache files. Reloading the base URL
                        // then replaces the previous company's page.
                        webView?.clearCache(true)
                        webView?.loadUrl(PortalNavigation.baseUrl)
                        Toast.makeText(
                            context,
                            "Company changed to ${result.snapshot.current.name}.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    // Both failure branches only show a toast and leave the current company and
                    // screen as they were.
                    CompanyWorkspaceResult.SignInRequired ->
                        Toast.makeText(context, "Sign in again before changing company.", Toast.LENGTH_LONG).show()
                    is CompanyWorkspaceResult.Failed ->
                        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
                // Cleared after every outcome, so another switch can start.
                isSwitchingCompany = false
            }
        }

        // On the portal it reloads the WebView; on a native screen it bumps nativeRefreshKey.
        // Either way, a shown load error is cleared first.
        fun refreshCurrentScreen() {
            portalLoadError = null
            if (showPortal) {
                webView?.let { view ->
                    // Only reload the current page when it still belongs to the portal.
                    val target = view.url?.takeIf { PortalNavigation.isTrusted(it) } ?: PortalNavigation.baseUrl
                    // Drops cached responses before reloading so the page is fetched again.
                    view.clearCache(true)
                    view.loadUrl(target)
                }
            } else {
                // Native screens react to the key change by reloading their data.
                nativeRefreshKey += 1
            }
        }

        // Submits a capture and reports the outcome with a toast. It needs an Activity for the
        // share fallback, and returns without doing anything when the context is not one.
        fun sendDebugScreen(
            screenshot: DebugScreenshot,
            surfaceLabel: String,
            diagnostic: String,
            comment: String?,
        ) {
            val activity = context as? Activity ?: return
            isSendingDebugCapture = true
            // The screenshot's bytes are zeroed when this coroutine ends, so the same
            // DebugScreenshot must not be sent or shared again afterwards.
            scope.launch {
                // A Sent result picks one of two toast texts from its copy flag. The other results
                // each map to their own toast.
                when (val result = debugReportApi.submit(screenshot, surfaceLabel, diagnostic, comment)) {
                    is DebugReportResult.Sent -> Toast.makeText(
                        context,
                        if (result.copiedToTelegram) {
                            "Sent to portal.example and copied to the dedicated dGost Telegram channel."
                        } else {
                            "Sent to the portal.example feedback inbox."
                        },
                        Toast.LENGTH_LONG,
                    ).show()
                    // When the report endpoint is unavailable, the screenshot is written to a file
                    // and the system share sheet opens with the diagnostic. The toast shows even
                    // if saving the file fails.
                    DebugReportResult.EndpointUnavailable -> {
                        DebugScreenCapture.saveForSharing(activity, screenshot).onSuccess { file ->
                            DebugScreenCapture.openShareSheet(activity, file, diagnostic)
                        }
                        Toast.makeText(
                            context,
                            "The portal.example feedback inbox is not available yet; Android sharing opened instead.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    DebugReportResult.SignInRequired -> Toast.makeText(
                        context,
                        "Sign in to Stay before sending a debug report.",
                        Toast.LENGTH_LONG,
                    ).show()
                    DebugReportResult.AccessDenied -> Toast.makeText(
                        context,
                        "This Stay account cannot send feedback reports.",
                        Toast.LENGTH_LONG,
                    ).show()
                    is DebugReportResult.Failed -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                }
                // Wipe the captured pixels once the report has been handled.
                screenshot.bytes.fill(0)
                // Cleared only after the report was handled and the bytes wiped.
                isSendingDebugCapture = false
            }
        }

        // Captures the current screen and either sends it at once or holds it for the comment
        // dialog. It returns early while a send runs or a capture waits for a comment.
        fun captureAndSendDebugScreen() {
            if (isSendingDebugCapture || pendingDebugScreenshot != null) return
            val activity = context as? Activity ?: return
            // The first matching flag names the surface. Help wins over settings, which wins over
            // the scanner and then home. Settings opened over the Calendar portal gives
            // "settings"; the portal with no destination gives "portal_dashboard".
            val surfaceLabel = when {
                showHelp -> "help"
                showSettings -> "settings"
                showMrzScan -> "mrz_scan"
                showReceptionHome -> "reception_home"
                showPortal -> "portal_" + (selectedDestination?.name ?: "dashboard")
                else -> "native_" + (selectedDestination?.name ?: "unknown")
            }
            // Marked busy before the coroutine starts, so a second tap in the meantime returns
            // early.
            isSendingDebugCapture = true
            scope.launch {
                // Built as version name, version code and surface label joined by middle dots,
                // followed by any load error's diagnostic and, on check-in or the scanner, the
                // recorded check-in note.
                val diagnostic = StringBuilder("dGost ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) \u00b7 ").apply {
                    append(surfaceLabel)
                    portalLoadError?.let { append(" \u00b7 ").append(it.diagnostic) }
                    if (selectedDestination == WorkspaceDestination.CheckIn || showMrzScan) {
                        append(" \u00b7 ").append(protectedDebugNote)
                    }
                }.toString()
                // capture returns null when the window cannot be captured; that case becomes a
                // failure below.
                val screenshot = DebugScreenCapture.capture(activity, surfaceLabel)
                val captured = if (screenshot != null) {
                    Result.success(screenshot)
                } else {
                    Result.failure(IllegalStateException("The app window was not ready for capture."))
                }
                captured.onSuccess { capturedScreenshot ->
                    if (debugCommentEnabled) {
                        pendingDebugScreenshot = capturedScreenshot
                        pendingDebugSurface = surfaceLabel
                        pendingDebugDiagnostic = diagnostic
                        debugComment = ""
                        isSendingDebugCapture = false
                    } else {
                        sendDebugScreen(capturedScreenshot, surfaceLabel, diagnostic, null)
                    }
                }.onFailure { error ->
                    sharePlainText(
                        context,
                        "Share dGost error details",
                        "$diagnostic \u00b7 capture_error=${error.message ?: "unknown capture error"}",
                    )
                    // On a failed capture, the diagnostic and the error message go to the text
                    // share sheet instead.
                    isSendingDebugCapture = false
                }
            }
        }

        fun checkForUpdates() {
            // Only one check runs at a time, and the status text changes before the request
            // starts.
            if (isCheckingUpdate) return
            isCheckingUpdate = true
            updateStatus = "Checking for updates\u2026"
            scope.launch {
                // A successful result holding null means no newer version exists; a non-null one
                // becomes the available update.
                updater.check(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
                    .onSuccess { update ->
                        availableUpdate = update
                        updateStatus = update?.let { "Version ${it.versionName} is ready to install." }
                            ?: "dGost is up to date."
                    }
                    .onFailure { error ->
                        updateStatus = "Could not check for updates: ${error.message ?: "network error"}"
                    }
                // Cleared after success or failure alike.
                isCheckingUpdate = false
            }
        }

        // Downloads and verifies the package, then hands it to the installer. The file is kept in
        // pendingUpdateFile in either case, so the resume observer can retry when install returns
        // false and the user must first allow installs.
        fun installUpdate(update: AppUpdateInfo) {
            if (isDownloadingUpdate) return
            isDownloadingUpdate = true
            updateStatus = "Downloading dGost ${update.versionName}\u2026"
            scope.launch {
                updater.downloadAndVerify(context, update)
                    .onSuccess { file ->
                        pendingUpdateFile = file
                        // install's Boolean chooses the status text; false means the installer did
                        // not open.
                        updateStatus = if (updater.install(context, file)) {
                            "Android installer opened for dGost ${update.versionName}."
                        } else {
                            "Allow installs from dGost, then return here to continue."
                        }
                    }
                    .onFailure { error ->
                        updateStatus = "Update failed safely: ${error.message ?: "download error"}"
                    }
                // Cleared after success or failure alike.
                isDownloadingUpdate = false
            }
        }

        // Hides every overlay and native screen, clears the destination and loads the portal's
        // base URL.
        fun openPortalDashboard() {
            showSettings = false
            showHelp = false
            showMrzScan = false
            showReceptionHome = false
            showPortal = true
            selectedDestination = null
            portalLoadError = null
            webView?.loadUrl(PortalNavigation.baseUrl)
        }

        fun openAction(action: WorkspaceAction) {
            // Check-in opens the native document scanner instead of the portal page.
            if (action == WorkspaceActions.checkIn) {
                // Check-in selects its destination but shows the scanner overlay instead of the
                // portal; nothing is loaded into the WebView.
                selectedDestination = WorkspaceDestination.CheckIn
                showSettings = false
                showHelp = false
                showReceptionHome = false
                showPortal = false
                showMrzScan = true
                portalLoadError = null
                return
            }
            // Every other action shows the portal and loads the action's path resolved by urlFor.
            selectedDestination = action.destination
            showSettings = false
            showHelp = false
            showMrzScan = false
            showReceptionHome = false
            showPortal = true
            portalLoadError = null
            webView?.loadUrl(PortalNavigation.urlFor(action.path))
        }

        // Shows the native screen for the destination. The WebView keeps its page underneath, so
        // returning to the portal does not reload it.
        fun openDestination(destination: WorkspaceDestination) {
            selectedDestination = destination
            showSettings = false
            showHelp = false
            showMrzScan = false
            showReceptionHome = false
            showPortal = false
            portalLoadError = null
        }

        // Shows the portal at a path from a native screen or the scanner.
        fun openPortalPath(path: String) {
            showSettings = false
            showHelp = false
            showMrzScan = false
            showReceptionHome = false
            showPortal = true
            portalLoadError = null
            // A value that isTrusted accepts is loaded as given; anything else goes through
            // urlFor.
            val url = if (PortalNavigation.isTrusted(path)) path else PortalNavigation.urlFor(path)
            webView?.loadUrl(url)
        }

        // Opens the scanner over the Check-in destination.
        fun openMrzScan() {
            selectedDestination = WorkspaceDestination.CheckIn
            showSettings = false
            showHelp = false
            showReceptionHome = false
            showPortal = false
            showMrzScan = true
        }

        // Keyed on pendingUpdateFile, so the observer is registered again after a download. A
        // newly added observer is brought up to the current lifecycle state, so it also sees
        // ON_RESUME soon after launch. On each resume it installs a pending file when installs are
        // allowed, otherwise checks for updates, and always reloads the company workspace.
        DisposableEffect(lifecycleOwner, pendingUpdateFile) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Resume a downloaded update once the user has allowed installs from this app.
                    val file = pendingUpdateFile
                    // canRequestPackageInstalls reports whether the user has allowed this app to
                    // install packages.
                    if (file != null && context.packageManager.canRequestPackageInstalls()) {
                        updater.install(context, file)
                    } else {
                        checkForUpdates()
                    }
                    refreshCompanyWorkspace()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer on dispose prevents stale observers from piling up each time
            // the key changes.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        val windowSize = rememberAppWindowSize()

        Surface(Modifier.fillMaxSize()) {
            // safeDrawingPadding keeps the rail and content clear of system bars and cutouts.
            Row(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Wide windows keep the navigation rail beside every screen, overlays included.
                if (windowSize.isTablet) {
                    TabletNavigationPane(
                        windowSize = windowSize,
                        enabledModules = enabledModules,
                        companyWorkspace = companyWorkspace,
                        isSwitchingCompany = isSwitchingCompany,
                        selectedDestination = selectedDestination,
                        showHome = showReceptionHome,
                        showSettings = showSettings,
                        showHelp = showHelp,
                        onOpenHome = {
                            showSettings = false
                            showHelp = false
                            showMrzScan = false
                            showReceptionHome = true
                            showPortal = false
                        },
                        onSwitchCompany = { switchCompany(it) },
                        onOpenDestination = { openDestination(it) },
                        onOpenSettings = {
                            showHelp = false
                            showSettings = true
                        },
                        onOpenHelp = {
                            showSettings = false
                            showHelp = true
                        },
                    )
                }
                // weight(1f) gives this box the width left beside the rail. The overlay when block
                // below is drawn in the same box, on top of the column.
                Box(Modifier.weight(1f).fillMaxSize()) {
                    Column(Modifier.fillMaxSize()) {
                        WorkspaceTopBar(
                            windowSize = windowSize,
                            selectedDestination = selectedDestination,
                            showPortal = showPortal,
                            onHome = {
                                showReceptionHome = true
                                showPortal = false
                            },
                            onRefresh = { refreshCurrentScreen() },
                            onDebugCapture = { captureAndSendDebugScreen() },
                            onOpenSettings = { showSettings = true },
                        )
                        // The chosen module's portal actions sit under the top bar, above its
                        // native screen and above the portal alike.
                        selectedDestination?.let { destination ->
                            ModuleActionBar(
                                destination = destination,
                                enabledModules = enabledModules,
                                onOpen = { openAction(it) },
                            )
                        }
                        // The bar shows only while the portal is visible and a main-frame load is
                        // running.
                        if (showPortal && isPortalLoading) {
                            LinearProgressIndicator(
                                progress = { pageProgress / 100f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // The WebView, a native screen and the connection error are stacked in one
                        // box. The WebView stays composed even when covered, so its page and
                        // history persist.
                        Box(Modifier.fillMaxSize()) {
                            PortalWebView(
                                restoredState = restoredWebViewState,
                                textZoom = portalTextSize.zoomPercent,
                                onWebViewReady = { view ->
                                    webView = view
                                    onWebViewReady(view)
                                },
                                onMainFrameStarted = { isPortalLoading = true },
                                onLocationChanged = { url ->
                                    // While the portal is shown, the page's location decides which
                                    // destination the top bar and the tablet rail highlight.
                                    if (showPortal && PortalNavigation.isTrusted(url)) {
                                        // The first destination whose matches() accepts the URL is
                                        // selected; when none matches, the selection stays as it
                                        // was.
                                        WorkspaceDestination.entries.firstOrNull { it.matches(url) }
                                            ?.let { selectedDestination = it }
                                    }
                                },
                                onProgressChanged = { progress -> pageProgress = progress },
                                onLoaded = { isPortalLoading = false },
                                onLoadError = { error ->
                                    portalLoadError = error
                                    isPortalLoading = false
                                },
                                onModulesLoaded = { modules -> enabledModules = modules },
                            )
                            // Copied to a local val so the null check smart-casts.
                            val destination = selectedDestination
                            // A native screen covers the WebView only when the portal is hidden
                            // and a destination is chosen.
                            if (!showPortal && destination != null) {
                                NativeWorkspaceScreen(
                                    destination = destination,
                                    refreshKey = nativeRefreshKey,
                                    workspaceApi = workspaceApi,
                                    enabledModules = enabledModules,
                                    onOpenDestination = { openDestination(it) },
                                    onOpenPortalPath = { openPortalPath(it) },
                                    onScanDocument = { openMrzScan() },
                                )
                            }
                            // The error is only drawn over the portal; on native screens it stays
                            // stored but hidden.
                            portalLoadError?.let { error ->
                                if (showPortal) {
                                    ConnectionError(
                                        error = error,
                                        onRetry = { refreshCurrentScreen() },
                                        onOpenInBrowser = {
                                            context.openExternal(webView?.url ?: PortalNavigation.baseUrl)
                                        },
                                        onShareDiagnostic = {
                                            sharePlainText(context, "Share dGost error details", error.diagnostic)
                                        },
                                    )
                                }
                            }
                        }
                    }

                    when {
                        // Only the first true flag draws, in this order: settings, help, scanner,
                        // reception home. Each one covers the whole content box.
                        showSettings -> SettingsScreen(
                            windowSize = windowSize,
                            textSize = portalTextSize,
                            onTextSizeChange = { setPortalTextSize(it) },
                            operatingCountry = operatingCountry,
                            onOperatingCountryChange = { setOperatingCountry(it) },
                            debugCommentEnabled = debugCommentEnabled,
                            onDebugCommentEnabledChange = { setDebugCommentEnabled(it) },
                            updateStatus = updateStatus,
                            availableUpdate = availableUpdate,
                            isCheckingUpdate = isCheckingUpdate,
                            onCheckForUpdates = { checkForUpdates() },
                            onShowUpdate = { showUpdatePrompt = true },
                            onBack = { showSettings = false },
                        )
                        showHelp -> HelpScreen(
                            windowSize = windowSize,
                            enabledModules = enabledModules,
                            onBack = { showHelp = false },
                        )
                        // The scanner reports its recorded request note for later debug
                        // diagnostics and can jump to a portal path.
                        showMrzScan -> MrzScanScreen(
                            windowSize = windowSize,
                            onRequestRecorded = { note -> protectedDebugNote = note },
                            onOpenPortal = { openPortalPath(it) },
                            onDone = {
                                // The Check-ins list under the scanner reloads to show the new guests and draft.
                                nativeRefreshKey += 1
                                openDestination(WorkspaceDestination.CheckIn)
                            },
                        )
                        // The reception home receives every entry point: destinations, portal
                        // actions, the scanner, the dashboard, the company picker, settings, help
                        // and debug capture.
                        showReceptionHome -> ReceptionHome(
                            windowSize = windowSize,
                            companyWorkspace = companyWorkspace,
                            enabledModules = enabledModules,
                            refreshKey = nativeRefreshKey,
                            onOpenDestination = { openDestination(it) },
                            onOpenPortalAction = { openAction(it) },
                            onOpenMrzScan = { openMrzScan() },
                            onOpenDashboard = { openPortalDashboard() },
                            onShowCompanies = { showCompanyPicker = true },
                            onOpenSettings = { showSettings = true },
                            onOpenHelp = { showHelp = true },
                            onDebugCapture = { captureAndSendDebugScreen() },
                        )
                    }
                }
            }

            // Closed before the switch starts, and switchCompany ignores the current company.
            if (showCompanyPicker) {
                CompanyPickerDialog(
                    companyWorkspace = companyWorkspace,
                    isSwitchingCompany = isSwitchingCompany,
                    onSelect = { company ->
                        showCompanyPicker = false
                        switchCompany(company)
                    },
                    onDismiss = { showCompanyPicker = false },
                )
            }

            // Captured as a local val so the null check smart-casts and onInstall uses this exact
            // update.
            val update = availableUpdate
            if (showUpdatePrompt && update != null) {
                UpdateDialog(
                    update = update,
                    status = updateStatus,
                    isDownloading = isDownloadingUpdate,
                    onInstall = { installUpdate(update) },
                    onDismiss = { showUpdatePrompt = false },
                )
            }

            // Sending clears the pending capture first, so the dialog closes; dismissing zeroes
            // the bytes before dropping them.
            pendingDebugScreenshot?.let { screenshot ->
                DebugCommentDialog(
                    comment = debugComment,
                    onCommentChange = { debugComment = it },
                    isSending = isSendingDebugCapture,
                    onSend = {
                        pendingDebugScreenshot = null
                        sendDebugScreen(screenshot, pendingDebugSurface, pendingDebugDiagnostic, debugComment)
                    },
                    onDismiss = {
                        screenshot.bytes.fill(0)
                        pendingDebugScreenshot = null
                    },
                )
            }
        }

        // Back closes overlays first, then walks portal history, then returns to the reception home.
        BackHandler(enabled = showSettings || showHelp || showMrzScan || !showReceptionHome) {
            // Help closes before settings, and settings before the scanner. Leaving the scanner
            // shows the native Check-in screen.
            if (showHelp) {
                showHelp = false
            } else if (showSettings) {
                showSettings = false
            } else if (showMrzScan) {
                showMrzScan = false
                showReceptionHome = false
                showPortal = false
                selectedDestination = WorkspaceDestination.CheckIn
            } else if (showPortal && webView?.canGoBack() == true) {
                // Portal history is walked before leaving the portal.
                webView?.goBack()
            } else if (showPortal && selectedDestination != null) {
                // With a destination chosen, back leaves the portal for that destination's native
                // screen.
                showPortal = false
            } else {
                // Otherwise back returns to the reception home. Once home shows with no overlay,
                // the handler disables itself and back reaches the system.
                showReceptionHome = true
                showPortal = false
            }
        }
    }
}

/**
 * Full-screen panel, drawn over the WebView, that shows the error's description and code with
 * retry, share and browser actions.
 */
@Composable
private fun ConnectionError(
    error: PortalLoadError,
    onRetry: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onShareDiagnostic: () -> Unit,
) {
    // The background colour hides the failed page underneath.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Could not reach dGost", style = MaterialTheme.typography.headlineSmall)
            Text(
                "${error.description} (code ${error.code}). You can take a normal Android screenshot or enable Debug mode to share this screen.",
                Modifier.padding(top = 8.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onRetry) { Text("Retry") }
            TextButton(onShareDiagnostic) { Text("Share diagnostic") }
            TextButton(onOpenInBrowser) { Text("Open in browser") }
        }
    }
}

/**
 * Builds one WebView with fixed settings and clients, restores or starts its history, and bridges
 * page events and file uploads to the callbacks. Text zoom is the only setting that changes
 * afterwards.
 */
@Suppress("SetJavaScriptEnabled")
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun PortalWebView(
    restoredState: Bundle?,
    textZoom: Int,
    onWebViewReady: (WebView) -> Unit,
    onMainFrameStarted: () -> Unit,
    onLocationChanged: (String) -> Unit,
    onProgressChanged: (Int) -> Unit,
    onLoaded: () -> Unit,
    onLoadError: (PortalLoadError) -> Unit,
    onModulesLoaded: (Set<String>) -> Unit,
) {
    val context = LocalContext.current
    // The page's pending file request. WebView expects exactly one onReceiveValue per callback,
    // and null means cancelled.
    var uploadCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Cancelling the picker yields an empty list, which is passed on as null.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uploadCallback?.onReceiveValue(uris.toTypedArray().takeIf { it.isNotEmpty() })
        // Cleared so the same callback is not answered twice.
        uploadCallback = null
    }
    // Remembered, so the same WebView instance lives across recompositions.
    val webView = remember {
        WebView(context).apply {
            settings.apply {
                // JavaScript and DOM storage are on for the portal. File and content URLs are off.
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                // LOAD_NO_CACHE ignores the HTTP cache and loads from the network.
                cacheMode = WebSettings.LOAD_NO_CACHE
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Appends the app marker and version name to the default user agent so the server
                // can recognise the app.
                userAgentString = "$userAgentString dGostAndroid/${BuildConfig.VERSION_NAME}"
                // With multiple windows off, links that ask for a new window load in this one.
                setSupportMultipleWindows(false)
            }
            // Cookies are accepted, but third-party cookies are refused for this WebView.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // The portal client keeps trusted pages inside, reports main-frame errors (with
            // Stay's request id on HTTP errors), flushes cookies and reports each location.
            webViewClient = PortalWebViewClient(
                onMainFrameStarted = onMainFrameStarted,
                onLocationChanged = onLocationChanged,
                onModulesChanged = onModulesLoaded,
                context = context,
                onMainFrameError = onLoadError,
                onMainFrameFinished = onLoaded,
            )
            // Forwards load progress to the indicator and turns page file inputs into the system
            // document picker.
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    onProgressChanged.invoke(newProgress)
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // A new chooser request cancels any callback still waiting for files.
                    uploadCallback?.onReceiveValue(null)
                    uploadCallback = filePathCallback
                    val acceptTypes = fileChooserParams.acceptTypes
                        .filter { it.isNotBlank() && it.contains('/') }
                        .toTypedArray()
                        .takeIf { it.isNotEmpty() }
                    filePicker.launch(acceptTypes ?: arrayOf("*/*"))
                    // Returning true tells WebView that this app will answer the callback.
                    return true
                }
            }
            // Downloads go to PortalDownloadManager first; when it returns false, the URL opens in
            // another app.
            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                if (!PortalDownloadManager.enqueue(context, url, userAgent, contentDisposition, mimeType)) {
                    context.openExternal(url)
                }
            }
            // restoreState only runs when a bundle exists and returns null when it cannot restore.
            // Either way the view then starts on the Calendar page.
            if (restoredState == null || restoreState(restoredState) == null) {
                loadUrl(PortalNavigation.urlFor(WorkspaceDestination.Calendar.path))
            }
        }
    }
    // Hands the view up once per instance. On disposal, any pending file request is cancelled so
    // the page is not left waiting.
    DisposableEffect(webView) {
        onWebViewReady(webView)
        onDispose {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }
    // factory returns the remembered view. update reapplies textZoom whenever the chosen size
    // changes.
    AndroidView(
        factory = { webView },
        modifier = Modifier.fillMaxSize(),
        update = { view -> view.settings.textZoom = textZoom },
    )
}

/**
 * Opens the URL with ACTION_VIEW. runCatching silently drops the failure when no app can handle
 * it.
 */
internal fun Context.openExternal(url: String) {
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    }
}

/**
 * Opens the system chooser for a plain-text share and shows a toast if the chooser cannot start.
 */
private fun sharePlainText(context: Context, title: String, text: String) {
    runCatching {
        val request = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(request, title))
    }.onFailure {
        Toast.makeText(context, "Could not open Android's share screen.", Toast.LENGTH_LONG).show()
    }
}

// Reads the tenant's enabled module list from the page's data-page props.
private const val TENANT_MODULES_SCRIPT = """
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
"""

/**
 * Key under which onSaveInstanceState stores the WebView bundle and onCreate reads it back.
 */
private const val WEB_VIEW_STATE_KEY = "dGost.webViewState"
