/*
 * Hosts the check-in overlay and the camera MRZ scanner it can open, and maps a finished reading
 * onto a guest draft. MrzDocumentScanner keeps two remembered values, the scan state and a
 * consensus object, and switches between a permission prompt, the live camera and a result card.
 * scanAgain replaces both values, so earlier readings never count toward the next guest. MrzCamera
 * binds the back camera's preview and analysis use cases and passes each frame through ML Kit text
 * recognition and bestMrzCandidate into the consensus. It reports the first agreed reading once
 * through onFound, and the result card then passes that reading to onUse or onUseAndScanNext.
 */
package com.valmevia.dgost.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.NoPhotography
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The check-in overlay DGostApp opens from the "Check in" action: it hosts the native check-in
 * routine, whose scanner reads the document's MRZ. onRequestRecorded receives only the routine's
 * redacted request notes; onDone returns to the Check-ins list.
 */
@Composable
internal fun MrzScanScreen(
    windowSize: AppWindowSize,
    onRequestRecorded: (String) -> Unit,
    onDone: () -> Unit,
    onOpenPortal: (String) -> Unit = { onDone() },
    onSignIn: () -> Unit = { onOpenPortal("/login") },
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back and a finished routine both end in onDone, so either way the overlay
                // closes.
                IconButton(onClick = onDone) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                }
                Text("Check in", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            // Tablets keep the form at a readable width in the middle of the window.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .then(if (windowSize.isTablet) Modifier.widthIn(max = 760.dp) else Modifier.fillMaxWidth()),
                ) {
                    // With the default arguments, onSignIn opens "/login" through onOpenPortal,
                    // which itself only calls onDone, so sign-in and portal requests just close
                    // the overlay unless the caller passes its own handlers. A null diagnostic
                    // note is dropped rather than forwarded.
                    CheckInRoutineScreen(
                        onSignIn = onSignIn,
                        onOpenPortal = onOpenPortal,
                        onFinished = onDone,
                        onDiagnosticChanged = { note -> note?.let(onRequestRecorded) },
                    )
                }
            }
        }
    }
}

/**
 * The guest draft an MRZ reading fills: MRZ sex is "Male"/"Female" while drafts keep "M"/"F", and
 * a document whose code starts with P is a passport, anything else an ID card.
 */
internal fun MrzResult.toCheckInGuestDraft(): CheckInGuestDraft = CheckInGuestDraft(
    givenName = givenNames,
    familyName = surname,
    birthDate = dateOfBirth.date?.toString().orEmpty(),
    sex = when (sex) {
        "Male" -> "M"
        "Female" -> "F"
        else -> ""
    },
    documentType = if (documentType.startsWith("P")) "passport" else "id_card",
    documentNumber = documentNumber,
    citizenshipCode = nationality.trimEnd('<'),
)

/**
 * Camera MRZ scanner shown inside check-in. Frames go through text recognition and
 * bestMrzCandidate; a reading is offered only after MrzScanConsensus has seen the same identity
 * twice with every check digit valid.
 */
@Composable
internal fun MrzDocumentScanner(
    onUse: (MrzResult) -> Unit,
    onUseAndScanNext: (MrzResult) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The first state comes from the grant at the moment the scanner enters composition: already
    // granted goes straight to Scanning, otherwise it waits for the permission request.
    val scanState = remember {
        mutableStateOf<MrzScanState>(
            if (context.hasMrzCameraPermission()) MrzScanState.Scanning else MrzScanState.AwaitingPermission,
        )
    }
    // Two matching readings are needed before a result is accepted. The object sits in state so
    // scanAgain can swap in a fresh one with no matches.
    val consensus = remember { mutableStateOf(MrzScanConsensus(requiredMatches = 2)) }
    // The request's answer moves AwaitingPermission or PermissionDenied on to Scanning, or back to
    // PermissionDenied if refused.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scanState.value = if (granted) MrzScanState.Scanning else MrzScanState.PermissionDenied
    }
    // Asks once when the scanner opens; the effect itself holds nothing to release.
    DisposableEffect(Unit) {
        // Only launches when the grant was missing at open; a scanner opened with permission
        // already granted asks nothing.
        if (scanState.value == MrzScanState.AwaitingPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
        MrzScanScreenDisposable()
    }
    // Back closes only the scanner and returns to the form.
    BackHandler(onBack = onClose)

    // Used both after "Use and scan next guest" and "Scan again". Resetting the consensus before
    // returning to Scanning keeps a reading of the previous document from counting toward the next
    // one.
    fun scanAgain() {
        consensus.value = MrzScanConsensus(requiredMatches = 2)
        scanState.value = MrzScanState.Scanning
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (val state = scanState.value) {
            MrzScanState.AwaitingPermission -> MrzScannerMessage(
                title = "Allow camera access",
                body = "dGost reads the machine-readable lines of the ID or passport with the camera.",
                primaryLabel = "Allow camera",
                onPrimary = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                onClose = onClose,
            )
            // "Ask again" relaunches the same request, and the launcher callback decides the next
            // state.
            MrzScanState.PermissionDenied -> MrzScannerMessage(
                title = "Camera access is off",
                body = "Allow the camera to scan documents, or type the guest's details in the form.",
                primaryLabel = "Ask again",
                onPrimary = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                onClose = onClose,
            )
            // MrzCamera leaves composition while a result is shown. Each return to Scanning
            // therefore builds a new camera binding, a new found flag and an analyzer tied to the
            // consensus passed here.
            MrzScanState.Scanning -> MrzCamera(
                consensus = consensus.value,
                onFound = { scanState.value = MrzScanState.Found(it) },
                onClose = onClose,
            )
            is MrzScanState.Found -> MrzScanResultView(
                result = state.result,
                onUse = onUse,
                onUseAndScanNext = {
                    onUseAndScanNext(it)
                    scanAgain()
                },
                onScanAgain = { scanAgain() },
                onClose = onClose,
            )
        }
    }
}

/**
 * True only when CAMERA is currently granted to this app.
 */
private fun Context.hasMrzCameraPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Binds the back camera to the screen's lifecycle and sends its frames through text recognition.
 * It reports at most one agreed reading per composition, and shows a message instead of the
 * preview if the camera cannot start.
 */
@Composable
private fun MrzCamera(
    consensus: MrzScanConsensus,
    onFound: (MrzResult) -> Unit,
    onClose: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single thread runs the analyzer callback. Because each frame is closed only when
    // recognition completes, the next frame waits until the current one has been handled.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    // Null until the provider future completes; kept so dispose can unbind the use cases.
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val cameraFailed = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("Hold the lines with <<< at the bottom of the document inside the frame.") }
    // The analyzer checks this flag on the executor thread while recognition listeners set it
    // elsewhere. The atomic compareAndSet lets only one listener call onFound.
    val found = remember { AtomicBoolean(false) }

    DisposableEffect(Unit) {
        // Shutting the executor down here also makes a provider listener that completes later
        // return without binding anything.
        onDispose {
            recognizer.close()
            analyzerExecutor.shutdown()
            cameraProvider.value?.unbindAll()
        }
    }

    // Set when getting the provider, building the use cases or binding throws. The message has no
    // primary button, only the way back to the form.
    if (cameraFailed.value) {
        MrzScannerMessage(
            title = "Could not start the camera",
            body = "This device did not open its camera. Close the scanner and type the guest's details in the form.",
            primaryLabel = null,
            onPrimary = {},
            onClose = onClose,
        )
        return
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PreviewView(ctx).also { previewView ->
                    val providerFuture = runCatching { ProcessCameraProvider.getInstance(ctx) }
                        .getOrElse {
                            cameraFailed.value = true
                            // previewView is still returned to AndroidView; the changed
                            // cameraFailed state then recomposes into the message.
                            return@also
                        }
                    // Runs on the main executor, where the provider is read and the use cases are
                    // bound.
                    providerFuture.addListener({
                        // Once the scanner has left, the executor is shut down and nothing is bound.
                        if (analyzerExecutor.isShutdown) return@addListener
                        // Any exception from get(), the builders or binding ends in cameraFailed
                        // instead of propagating.
                        runCatching {
                            val provider = providerFuture.get()
                            cameraProvider.value = provider
                            val preview = Preview.Builder().build().apply {
                                setSurfaceProvider(previewView.surfaceProvider)
                            }
                            val analysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                                .also { useCase ->
                                    useCase.setAnalyzer(analyzerExecutor) { imageProxy ->
                                        val mediaImage = imageProxy.image
                                        // A frame must be closed before the camera delivers
                                        // another. Closing it here keeps frames flowing while
                                        // skipping recognition once a reading has been accepted.
                                        if (mediaImage == null || found.get()) {
                                            imageProxy.close()
                                            return@setAnalyzer
                                        }
                                        // The rotation lets the recognizer read the text upright
                                        // even when the sensor's orientation differs from the
                                        // document's.
                                        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                                        recognizer.process(image)
                                            .addOnSuccessListener { text ->
                                                val lines = text.textBlocks.flatMap { block -> block.lines.map { it.text } }
                                                // Frames without an MRZ candidate leave both the
                                                // consensus and the status text unchanged.
                                                val reading = bestMrzCandidate(lines) ?: return@addOnSuccessListener
                                                val agreed = consensus.offer(reading)
                                                // A non-null agreed value is the accepted reading.
                                                // If two frames reach agreement, only the first
                                                // compareAndSet succeeds.
                                                if (agreed != null && found.compareAndSet(false, true)) {
                                                    onFound(agreed)
                                                } else if (consensus.bestMatchCount > 0) {
                                                    // For example, after one valid reading the text
                                                    // becomes "Reading 1 of 2 · hold the document
                                                    // steady."
                                                    status.value = "Reading ${consensus.bestMatchCount} of 2 · hold the document steady."
                                                }
                                            }
                                            .addOnFailureListener {
                                                // A failed frame only changes the message; the
                                                // completion listener still closes it.
                                                status.value = "Could not read that frame. Hold the document steady."
                                            }
                                            .addOnCompleteListener { imageProxy.close() }
                                    }
                                }
                            // Clears anything already bound to this provider so the preview and
                            // analysis use cases can be bound anew.
                            provider.unbindAll()
                            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                        }.onFailure {
                            cameraFailed.value = true
                        }
                    }, ContextCompat.getMainExecutor(ctx))
                }
            },
        )
        // A transparent rounded frame with a white border, 90% of the width and 160dp tall, as an
        // aiming guide. Analysis still reads the whole camera image, not just this area.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.9f)
                .height(160.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.Transparent,
            border = BorderStroke(3.dp, Color.White),
        ) {}
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Close scanner", tint = Color.White)
        }
        // The status panel at the bottom is nearly opaque so the text stays readable over the live
        // preview.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Outlined.DocumentScanner, contentDescription = null)
                Text(status.value)
            }
        }
    }
}

/**
 * Shows the accepted reading and lets the user use it, use it and scan again, rescan, or close.
 * Dates whose parsed value is null fall back to the raw MRZ text.
 */
@Composable
private fun MrzScanResultView(
    result: MrzResult,
    onUse: (MrzResult) -> Unit,
    onUseAndScanNext: (MrzResult) -> Unit,
    onScanAgain: () -> Unit,
    onClose: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(shape = RoundedCornerShape(20.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text(" ${result.format.label} read · check digits valid", style = MaterialTheme.typography.titleMedium)
                    }
                    // trim drops the separating space when one of the two name parts is empty.
                    Text("${result.givenNames} ${result.surname}".trim(), style = MaterialTheme.typography.titleLarge)
                    Text("Document ${result.documentNumber} · ${result.issuingCountry}")
                    Text("Born ${result.dateOfBirth.date ?: result.dateOfBirth.raw} · ${result.sex}")
                    // Strips the MRZ filler '<' from the nationality, as toCheckInGuestDraft does
                    // for citizenshipCode.
                    Text("Nationality ${result.nationality.trimEnd('<')}")
                    Text("Valid until ${result.dateOfExpiry.date ?: result.dateOfExpiry.raw}")
                    // Expiry only adds a warning; the buttons below stay available.
                    if (result.isExpired) {
                        Text(
                            "This document has expired. Check it with the guest before using it.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
        item {
            Button(
                onClick = { onUse(result) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null)
                Text(" Use for this guest")
            }
        }
        item {
            // The onUseAndScanNext received here is MrzDocumentScanner's wrapper, which hands over
            // the reading and then resets the consensus and returns to the camera.
            MrzUseAndScanNextItem(
                onUseAndScanNext = onUseAndScanNext,
                result = result,
                content = {
                    Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
                    Text(" Use and scan next guest")
                },
            ).invoke(this)
        }
        item {
            MrzScanAgainItem(
                onScanAgain = onScanAgain,
                content = { Text("Scan again") },
            ).invoke(this)
        }
        item {
            // Leaves the scanner without passing the reading to either callback.
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text("Close scanner")
            }
        }
    }
}

/**
 * A full-screen message for the permission and camera-failure states. A null primaryLabel hides
 * the primary button, while "Type the details instead" always calls onClose.
 */
@Composable
private fun MrzScannerMessage(
    title: String,
    body: String,
    primaryLabel: String?,
    onPrimary: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.NoPhotography, contentDescription = null, modifier = Modifier.size(48.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(body, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        if (primaryLabel != null) {
            Button(onClick = onPrimary, modifier = Modifier.fillMaxWidth()) { Text(primaryLabel) }
        }
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Type the details instead") }
    }
}
