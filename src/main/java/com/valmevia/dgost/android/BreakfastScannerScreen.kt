/*
 * Runs the breakfast-pass scan flow: it asks for camera permission, shows a live camera that
 * decodes barcodes, looks up the first accepted code through ServiceTasksApi, then shows the pass
 * and records attendance. BreakfastScannerScreen holds the shared state (permissionDenied,
 * scannedCode, result, saving), and its `when` picks the sub-screen from those values in order.
 * Child composables write back through callbacks: onCode sets the code and starts the lookup,
 * onSubmit starts the save and replaces the result, and onClear resets code and result to reopen
 * the camera. BreakfastQrCamera owns the CameraX binding, the analyzer executor and the ML Kit
 * scanner, and passes them to BreakfastQrCameraDisposable for teardown.
 */
package com.valmevia.dgost.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun BreakfastScannerScreen(onBack: () -> Unit, onSignIn: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one ServiceTasksApi across recompositions, so the lookup and the later save
    // use the same instance.
    val api = remember { ServiceTasksApi() }
    val scope = rememberCoroutineScope()
    // Never-equal, so a grant (false written again) still recomposes and the camera check runs.
    val permissionDenied = remember { mutableStateOf(false, neverEqualPolicy()) }
    // Null means the camera phase. Once set, it is kept through the save, because only onClear
    // resets it and recordBreakfast reads it with checkNotNull.
    val scannedCode = remember { mutableStateOf<String?>(null) }
    // A null result while scannedCode is set means a lookup is in flight, and the loading view
    // shows.
    val result = remember { mutableStateOf<BreakfastResult?>(null) }
    // True from a submit tap until recordBreakfast returns. It is handed to the pass card as
    // `saving`.
    val saving = remember { mutableStateOf(false) }
    // A grant writes false. Under neverEqualPolicy, that write still counts as a change even if
    // the value was already false.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied.value = !granted
    }
    // Keyed on Unit, so this runs once when the screen enters composition. It only prompts when
    // the camera is not yet granted, and there is nothing to release on dispose.
    DisposableEffect(Unit) {
        if (!context.hasCameraPermission()) permissionLauncher.launch(Manifest.permission.CAMERA)
        onDispose { }
    }
    // Coming back from app settings with the camera granted there clears the denial.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer moves if the owner changes and is removed when
    // the screen leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && context.hasCameraPermission()) permissionDenied.value = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Branch order decides what shows. Denial wins over everything, and the camera only shows
        // with no code and a held permission. For example, with no code and the system prompt
        // still open, neither the first two branches nor the result branch match, so the else
        // branch shows the loading view.
        when {
            permissionDenied.value -> BreakfastCameraDenied(
                onRequestPermission = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                onOpenSettings = {
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                },
                onBack = onBack
            )
            // Each decode sets the code and clears any old result before the lookup starts, so the
            // loading branch takes over until the lookup answers.
            scannedCode.value == null && context.hasCameraPermission() -> BreakfastQrCamera(
                onCode = { code ->
                    scannedCode.value = code
                    result.value = null
                    scope.launch {
                        // The coroutine runs in the composition's scope and is cancelled if the
                        // screen leaves. On SignInRequired, onSignIn is called and the result is
                        // still stored, so the sign-in message shows if the screen stays.
                        val lookup = api.lookupBreakfast(code)
                        if (lookup == BreakfastResult.SignInRequired) onSignIn()
                        result.value = lookup
                    }
                },
                onBack = onBack
            )
            // Code scanned but no answer yet: the lookup or a permission-free state is pending.
            scannedCode.value != null && result.value == null -> BreakfastLookupLoading(onBack = onBack)
            // checkNotNull only restates the condition just tested, since Compose state cannot be
            // smart-cast.
            result.value != null -> BreakfastResultView(
                result = checkNotNull(result.value),
                saving = saving.value,
                onSubmit = { pass, attendedQuantity ->
                    saving.value = true
                    scope.launch {
                        // The save reuses the scanned code and the pass's service date. Each
                        // submit builds a new random key string, so two taps send two different
                        // values.
                        val saveResult = api.recordBreakfast(checkNotNull(scannedCode.value), pass.serviceDate, attendedQuantity, "dgost-breakfast-${UUID.randomUUID()}")
                        // As with the lookup, the SignInRequired result is stored after onSignIn,
                        // so the view shows the matching message.
                        if (saveResult == BreakfastResult.SignInRequired) onSignIn()
                        result.value = saveResult
                        // saving is cleared only after the new result is written, so the card
                        // never sees saving false alongside the old pass.
                        saving.value = false
                    }
                },
                onClear = {
                    scannedCode.value = null
                    result.value = null
                },
                onBack = onBack
            )
            else -> BreakfastLookupLoading(onBack = onBack)
        }
    }
}

/**
 * True only when the camera permission is currently PERMISSION_GRANTED. It is checked freshly on
 * every call, not cached.
 */
private fun android.content.Context.hasCameraPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

@Composable
private fun BreakfastQrCamera(onCode: (String) -> Unit, onBack: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single thread means frames are analyzed one at a time, in the order CameraX delivers them.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    val scanner = remember { BarcodeScanning.getClient() }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val status = remember { mutableStateOf("Show the guest's breakfast QR or barcode inside the frame.") }
    // Set once by compareAndSet, then true for the rest of this composable's life. After onClear
    // the camera re-enters composition, and remember creates a fresh false flag.
    val didScan = remember { AtomicBoolean(false) }

    // Teardown order: the camera is unbound, the executor stops taking work, and the scanner is
    // closed; if the provider future has not resolved yet, cameraProvider is still null and
    // nothing is unbound here.
    DisposableEffect(Unit) {
        BreakfastQrCameraDisposable(cameraProvider, analyzerExecutor, scanner)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PreviewView(ctx).also { previewView ->
                    // A camera that cannot be set up at all (none on the device, or CameraX not
                    // configured) is reported in the status bar like a bind failure, not a crash.
                    val providerFuture = runCatching { ProcessCameraProvider.getInstance(ctx) }.getOrElse {
                        status.value = "Could not start the camera on this device."
                        return@also
                    }
                    // Runs on the main executor once the provider future completes, which may be
                    // after the screen has already left.
                    providerFuture.addListener({
                        // Once the scanner has left, the executor is shut down and nothing is bound.
                        if (analyzerExecutor.isShutdown) return@addListener
                        // get() can throw if provider setup failed. That case gets the same status
                        // message instead of a crash.
                        val provider = runCatching { providerFuture.get() }.getOrElse {
                            status.value = "Could not start the camera on this device."
                            return@addListener
                        }
                        // Stored so teardown can unbind. Until this line runs, teardown finds
                        // null.
                        cameraProvider.value = provider
                        val preview = Preview.Builder().build().apply {
                            setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while one is still being
                        // analyzed, so a slow decode does not build a queue.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                            .also { useCase ->
                                useCase.setAnalyzer(analyzerExecutor) { imageProxy ->
                                    val mediaImage = imageProxy.image
                                    // Frames after a successful scan, or with no backing image,
                                    // are closed at once. CameraX delivers no new frame until the
                                    // current ImageProxy is closed.
                                    if (mediaImage == null || didScan.get()) {
                                        imageProxy.close()
                                        return@setAnalyzer
                                    }
                                    val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                                    // The proxy is closed only in the complete listener, so it
                                    // stays open while ML Kit reads it, whether the decode
                                    // succeeds or fails.
                                    scanner.process(image)
                                        .addOnSuccessListener { barcodes ->
                                            val value = barcodes
                                                .firstOrNull { isBreakfastPassBarcode(it.format) && !it.rawValue.isNullOrBlank() }
                                                ?.rawValue
                                            // If several in-flight frames decode, only the first
                                            // compareAndSet succeeds, so onCode fires once per
                                            // camera session.
                                            if (value != null && didScan.compareAndSet(false, true)) {
                                                onCode(value)
                                            }
                                        }
                                        .addOnFailureListener {
                                            // A failed frame only updates the status text. didScan
                                            // stays false, and later frames are still analyzed.
                                            status.value = "Could not read that frame. Hold the QR steady."
                                        }
                                        .addOnCompleteListener { imageProxy.close() }
                                }
                            }
                        // unbindAll clears any earlier binding before binding preview and analysis
                        // together. A bind failure, such as no back camera, lands in the status
                        // text.
                        runCatching {
                            provider.unbindAll()
                            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                        }.onFailure {
                            status.value = "Could not start the camera on this device."
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                }
            }
        )
        // This frame is drawn over the preview only. The analyzer decodes the whole camera image,
        // so codes outside it are read too.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.74f)
                .height(280.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.Transparent,
            border = BorderStroke(3.dp, Color.White)
        ) {}
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
                Text(status.value)
            }
        }
    }
}

/**
 * Accepts thirteen ML Kit formats. Any other format value, including unknown ones, returns false.
 * The set is rebuilt on each call.
 */
fun isBreakfastPassBarcode(format: Int): Boolean =
    format in setOf(
        Barcode.FORMAT_QR_CODE,
        Barcode.FORMAT_CODE_128,
        Barcode.FORMAT_CODE_39,
        Barcode.FORMAT_CODE_93,
        Barcode.FORMAT_CODABAR,
        Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8,
        Barcode.FORMAT_ITF,
        Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E,
        Barcode.FORMAT_DATA_MATRIX,
        Barcode.FORMAT_AZTEC,
        Barcode.FORMAT_PDF417
    )

/**
 * Ready shows the pass card. SignInRequired, AccessDenied and Failed each show a message screen
 * with Scan again and Back.
 */
@Composable
private fun BreakfastResultView(
    result: BreakfastResult,
    saving: Boolean,
    onSubmit: (BreakfastPass, Int) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit
) {
    when (result) {
        is BreakfastResult.Ready -> BreakfastPassCard(
            pass = result.pass,
            saving = saving,
            onSubmit = onSubmit,
            onClear = onClear,
            onBack = onBack
        )
        BreakfastResult.SignInRequired -> BreakfastScannerMessage(
            title = "Sign in required",
            body = "Sign in again, then scan the breakfast pass.",
            onClear = onClear,
            onBack = onBack
        )
        BreakfastResult.AccessDenied -> BreakfastScannerMessage(
            title = "No breakfast access",
            body = "A Kitchen or Head of reception role is required for this property.",
            onClear = onClear,
            onBack = onBack
        )
        is BreakfastResult.Failed -> BreakfastScannerMessage(
            title = "Pass not accepted",
            body = result.message,
            onClear = onClear,
            onBack = onBack
        )
    }
}

@Composable
private fun BreakfastPassCard(
    pass: BreakfastPass,
    saving: Boolean,
    onSubmit: (BreakfastPass, Int) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit
) {
    // Keyed on reference, service date and marked count, so the counter restarts from the pass's
    // attendedQuantity when any of them changes. For example, a pass marked 1 starts at 1; a later
    // Ready pass marked 2 resets it to 2.
    val attended = remember(pass.reference, pass.serviceDate, pass.attendedQuantity) { mutableIntStateOf(pass.attendedQuantity) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, contentDescription = "Back") }
                Text("Breakfast scanner", style = MaterialTheme.typography.titleLarge)
            }
        }
        item { Text("Breakfast pass", style = MaterialTheme.typography.headlineSmall) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(pass.reference, style = MaterialTheme.typography.headlineSmall)
                    Text(pass.propertyName)
                    // Eligibility picks both the label and its colour: green for ready, the
                    // theme's error colour otherwise.
                    Text(if (pass.eligible) "Ready to record" else "Not eligible", color = if (pass.eligible) Color(0xFF067647) else MaterialTheme.colorScheme.error)
                    Text(pass.serviceDate, style = MaterialTheme.typography.headlineSmall)
                    Text("Expected: ${pass.expectedQuantity}")
                    Text("Already marked: ${pass.attendedQuantity}")
                    Text("Valid: ${pass.validFrom} to ${pass.validUntil}")
                    Text("Remaining: ${pass.remainingQuantity}")
                    Text("Included: ${pass.includedQuantity} · Ordered: ${pass.orderedQuantity}")
                }
            }
        }
        // The attendance controls (the counter, the saving flag and onSubmit) are offered only for
        // eligible passes. Ineligible ones only get the scan-again item.
        if (pass.eligible) {
            item { with(BreakfastPassCardItem(pass, attended, saving, onSubmit)) { Content() } }
        }
        item { with(BreakfastPassCardAgainItem(onClear)) { Content() } }
    }
}

/**
 * Shown both while a lookup is in flight and as the fallback branch, such as while the permission
 * prompt is open. Cancel only calls onBack; it does not stop a running lookup.
 */
@Composable
private fun BreakfastLookupLoading(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
        Text("Checking the breakfast pass…", modifier = Modifier.padding(14.dp))
        OutlinedButton(onClick = onBack) { Text("Cancel") }
    }
}

/**
 * Allow camera relaunches the system request. Open settings goes to this app's details page, and
 * the resume observer clears the denial on return if the camera was granted there.
 */
@Composable
private fun BreakfastCameraDenied(onRequestPermission: () -> Unit, onOpenSettings: () -> Unit, onBack: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { Text("Breakfast scanner", style = MaterialTheme.typography.titleLarge) }
        item { Text("Camera permission needed", style = MaterialTheme.typography.headlineSmall) }
        item { Text("The scanner uses the camera only to read breakfast QR and barcodes on this device.") }
        item { Button(onClick = onRequestPermission, modifier = Modifier.fillMaxWidth()) { Text("Allow camera") } }
        item { OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text("Open settings") } }
        item { OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") } }
    }
}

/**
 * Scan again calls onClear, which nulls code and result, so the camera branch returns when the
 * permission is held.
 */
@Composable
private fun BreakfastScannerMessage(title: String, body: String, onClear: () -> Unit, onBack: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { with(BreakfastScannerMessageItem(title)) { Content() } }
        item { Text(body) }
        item { Button(onClick = onClear, modifier = Modifier.fillMaxWidth()) { Text("Scan again") } }
        item { OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") } }
    }
}
