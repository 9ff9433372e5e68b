/*
 * Runs the guest check-in flow on the device. CheckInRoutineScreen holds all state as remembered
 * Compose state: it loads the setup through CheckInApi, restores a draft from CheckInDraftStore,
 * and sends edits, MRZ scans and AI photo reads back into that state. CheckInForm and the smaller
 * composables only draw values and report events. validateGuest and checkInValidation decide
 * whether saving is allowed, and small input helpers shape typed dates and codes. A document photo
 * goes from the camera or picker into a cache file, and processDocumentPhoto sends it to
 * CheckInApi.scanDocument and then deletes it.
 */
package com.valmevia.dgost.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Document photos live in the app's cache under this folder; the FileProvider paths declared in
 * the manifest cover it, so the camera app can write the photo it takes.
 */
private const val DOCUMENT_PHOTO_FOLDER = "document-photos"
/**
 * This authority is passed to FileProvider.getUriForFile. It has to equal the authority of a
 * provider the app declares, or the call throws; takeDocumentPhoto catches that and shows the
 * could-not-open-camera message.
 */
private const val DOCUMENT_PHOTO_AUTHORITY = "com.valmevia.dgost.and.fileprovider"

/**
 * Native check-in routine. It owns every state CheckInRoutineScreenContent draws from: the setup
 * is loaded with CheckInApi.loadSetup (again whenever reloadKey changes), a draft kept on this
 * device is restored, and the MRZ scanner and the AI photo dialogs open from here.
 */
@Composable
internal fun CheckInRoutineScreen(
    onSignIn: () -> Unit,
    onOpenPortal: (String) -> Unit,
    onFinished: () -> Unit,
    onDiagnosticChanged: (String?) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one CheckInApi for as long as this screen stays in composition.
    val api = remember { CheckInApi() }
    val scope = rememberCoroutineScope()
    // This is read once, when the screen enters composition. The initial values below fall back to
    // it, and the setup load checks whether it is null to decide the sync default.
    val storedDraft = remember { CheckInDraftStore.load(context) }
    val setupState = remember { mutableStateOf<CheckInSetupResult?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val submitResult = remember { mutableStateOf<CheckInSubmitResult?>(null) }
    // Starts true and is handed, through latestRetainLocalDraft, to the dispose effect.
    val retainLocalDraft = remember { mutableStateOf(true) }
    // The list never starts empty: with no stored draft it holds one blank guest, so index 0 is
    // valid.
    val guestDrafts = remember { mutableStateOf(storedDraft?.guests ?: listOf(emptyCheckInGuest())) }
    // The position in guestDrafts of the guest the review card edits. A restored index may point
    // past the list, and then draft below falls back to a blank guest.
    val activeGuestIndex = remember { mutableIntStateOf(storedDraft?.activeGuestIndex ?: 0) }
    // The scanner's onUse sets this true. The other fills shown here and a discard set it back to
    // false.
    val mrzVerified = remember { mutableStateOf(false) }
    // Stored with the draft, so a resumed check-in is submitted under the same key. A discard
    // replaces it.
    val idempotencyKey = remember { mutableStateOf(storedDraft?.idempotencyKey ?: newCheckInKey()) }
    // orEmpty leaves this blank when nothing was stored. The setup load then replaces it with the
    // first offered property.
    val selectedPropertyId = remember { mutableStateOf(storedDraft?.propertyId.orEmpty()) }
    // Dates are held as text in the YYYY-MM-DD form that LocalDate.toString gives and that
    // checkInValidation parses. A fresh draft runs from today to tomorrow.
    val arrivalDate = remember { mutableStateOf(storedDraft?.arrivalDate ?: LocalDate.now().toString()) }
    val departureDate = remember { mutableStateOf(storedDraft?.departureDate ?: LocalDate.now().plusDays(1).toString()) }
    // True while a document photo is being read. The form treats it as busy and disables the scan
    // actions and guest removal.
    val scanningDocument = remember { mutableStateOf(false) }
    val documentScanResult = remember { mutableStateOf<DocumentScanResult?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val syncToVilaElasan = remember { mutableStateOf(storedDraft?.syncToVilaElasan ?: false) }
    val showScanner = remember { mutableStateOf(false) }
    // Starts from the consent already recorded on this device. The consent dialog's confirm button
    // sets it and opens the photo source choice.
    val aiConsentGranted = remember { mutableStateOf(AiDocumentConsent.isAcknowledged(context)) }
    val showAiSourceChoice = remember { mutableStateOf(false) }
    val showAiConsent = remember { mutableStateOf(false) }
    val showDiscardConfirmation = remember { mutableStateOf(false) }
    // The cache file a photo is being written to or read from. Keeping it in state lets the camera
    // callback, the dispose effect and processDocumentPhoto see the same file. It goes back to
    // null once the file is deleted.
    val pendingDocumentPhoto = remember { mutableStateOf<File?>(null) }

    // Runs on first composition and again each time reloadKey changes. A new key cancels a load
    // that is still running.
    LaunchedEffect(reloadKey.intValue) {
        // Cleared first, so nothing reads the previous setup while the new one loads.
        setupState.value = null
        val result = api.loadSetup()
        if (result is CheckInSetupResult.Ready) {
            val properties = result.setup.properties
            // A restored property is kept only while the setup still offers it.
            if (properties.none { it.id == selectedPropertyId.value }) {
                // When no property was stored, or the stored one is no longer offered, the first
                // offered property is chosen. first() needs a non-empty list.
                selectedPropertyId.value = properties.first().id
            }
            // Only a fresh routine takes the server's default; a restored draft keeps its saved
            // choice. Example: available true and default true give true, while available false
            // gives false whatever the default says.
            if (storedDraft == null) {
                syncToVilaElasan.value = result.setup.vilaElasanSyncAvailable && result.setup.vilaElasanSyncDefault
            }
        }
        // Published only after the property and sync values above are set, so the first frame with
        // the setup already has a valid selection.
        setupState.value = result
    }

    // getOrElse handles an index outside the list, such as index 2 with two guests. It shows a
    // blank guest that is not part of guestDrafts.
    val draft = guestDrafts.value.getOrElse(activeGuestIndex.intValue) { emptyCheckInGuest() }
    // Rebuilt from current state on every recomposition. It is passed to the content and also
    // tracked for the dispose effect.
    val localDraft = StoredCheckInDraft(
        propertyId = selectedPropertyId.value,
        arrivalDate = arrivalDate.value,
        departureDate = departureDate.value,
        guests = guestDrafts.value,
        activeGuestIndex = activeGuestIndex.intValue,
        idempotencyKey = idempotencyKey.value,
        syncToVilaElasan = syncToVilaElasan.value,
    )
    // rememberUpdatedState lets the dispose effect, which is created once with key Unit, read the
    // latest values instead of those captured when it started.
    val latestRetainLocalDraft = rememberUpdatedState(retainLocalDraft.value)
    val latestLocalDraft = rememberUpdatedState(localDraft)
    DisposableEffect(Unit) {
        // Receives the State holders rather than their values, so at disposal it sees the current
        // photo, retention flag and draft.
        CheckInDisposeEffect(context, pendingDocumentPhoto, latestRetainLocalDraft, latestLocalDraft)
    }

    // GetContent returns null when the picker is dismissed, and then nothing changes.
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { selected ->
        if (selected != null) {
            // Set before the coroutine starts, so the form turns busy at once and the AI buttons
            // disable right away.
            scanningDocument.value = true
            scope.launch {
                ChoosePhotoCoroutine(
                    context = context,
                    selected = selected,
                    scope = scope,
                    pendingDocumentPhoto = pendingDocumentPhoto,
                    scanningDocument = scanningDocument,
                    api = api,
                    onDiagnosticChanged = onDiagnosticChanged,
                    guestDrafts = guestDrafts,
                    activeGuestIndex = activeGuestIndex,
                    mrzVerified = mrzVerified,
                    submitResult = submitResult,
                    setupState = setupState,
                    documentScanResult = documentScanResult,
                )()
            }
        }
    }
    // TakePicture writes into the Uri given at launch and only reports whether it saved. The file
    // to read is found through pendingDocumentPhoto.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val photo = pendingDocumentPhoto.value
        if (saved && photo != null) {
            processDocumentPhoto(
                scope = scope,
                pendingDocumentPhoto = pendingDocumentPhoto,
                scanningDocument = scanningDocument,
                api = api,
                onDiagnosticChanged = onDiagnosticChanged,
                guestDrafts = guestDrafts,
                activeGuestIndex = activeGuestIndex,
                mrzVerified = mrzVerified,
                submitResult = submitResult,
                setupState = setupState,
                documentScanResult = documentScanResult,
                pending = photo,
            )
        } else {
            // On cancel or failure, any file the camera left is removed and the slot is cleared.
            photo?.delete()
            pendingDocumentPhoto.value = null
        }
    }

    // Opens the camera on a fresh cache file. It is only called once the camera permission is
    // known to be granted.
    fun takeDocumentPhoto() {
        runCatching {
            val photo = newDocumentPhotoFile(context)
            // Stored before launch so the result callback can find the file.
            pendingDocumentPhoto.value = photo
            // The content Uri lets the camera app write into the app's private cache through the
            // FileProvider.
            takePhoto.launch(FileProvider.getUriForFile(context, DOCUMENT_PHOTO_AUTHORITY, photo))
        }.onFailure {
            // Every failure ends here, including an unknown authority or no app to handle the
            // capture. The file slot is cleared and the user is pointed to choosing an existing
            // image.
            pendingDocumentPhoto.value?.delete()
            pendingDocumentPhoto.value = null
            documentScanResult.value = DocumentScanResult.Failed("The camera could not be opened. Choose an existing image instead.")
        }
    }

    // Only requested from the Take photo button when the permission is missing. A denial still
    // leaves the choose-image path open.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takeDocumentPhoto()
        } else {
            documentScanResult.value = DocumentScanResult.Failed("Allow the camera to take a photo, or choose an existing image.")
        }
    }

    // While the scanner is open it is drawn in place of the form.
    if (showScanner.value) {
        // onUse fills the active guest and closes the scanner. onUseAndScanNext fills it, appends
        // a blank guest, makes that guest active and keeps the scanner open. Example: two guests
        // with index 1 active become three with index 2 active, and mrzVerified goes false for the
        // blank one.
        MrzDocumentScanner(
            onUse = { result ->
                updateActiveGuest(guestDrafts, activeGuestIndex, result.toCheckInGuestDraft())
                mrzVerified.value = true
                documentScanResult.value = null
                submitResult.value = null
                showScanner.value = false
            },
            onUseAndScanNext = { result ->
                updateActiveGuest(guestDrafts, activeGuestIndex, result.toCheckInGuestDraft())
                guestDrafts.value = guestDrafts.value + emptyCheckInGuest()
                activeGuestIndex.intValue = guestDrafts.value.lastIndex
                mrzVerified.value = false
                documentScanResult.value = null
                submitResult.value = null
            },
            onClose = { showScanner.value = false },
        )
    } else {
        // Every state holder is passed down so the content can both read and change it. The call
        // returns a composable function that is invoked right away.
        CheckInRoutineScreenContent(
            onSignIn = onSignIn,
            onOpenPortal = onOpenPortal,
            onFinished = onFinished,
            context = context,
            draft = draft,
            localDraft = localDraft,
            scope = scope,
            onDiagnosticChanged = onDiagnosticChanged,
            setupState = setupState,
            reloadKey = reloadKey,
            submitResult = submitResult,
            retainLocalDraft = retainLocalDraft,
            guestDrafts = guestDrafts,
            activeGuestIndex = activeGuestIndex,
            mrzVerified = mrzVerified,
            idempotencyKey = idempotencyKey,
            selectedPropertyId = selectedPropertyId,
            arrivalDate = arrivalDate,
            departureDate = departureDate,
            scanningDocument = scanningDocument,
            documentScanResult = documentScanResult,
            submitting = submitting,
            syncToVilaElasan = syncToVilaElasan,
            showScanner = showScanner,
            aiConsentGranted = aiConsentGranted,
            showAiSourceChoice = showAiSourceChoice,
            showAiConsent = showAiConsent,
            api = api,
            showDiscardConfirmation = showDiscardConfirmation,
        )()
    }

    // Confirming records consent on the device, marks it granted in state and goes straight on to
    // the photo source choice. Cancel only closes the dialog.
    if (showAiConsent.value) {
        AlertDialog(
            onDismissRequest = { showAiConsent.value = false },
            title = { Text("Guest consent for dGost AI") },
            text = {
                Text(
                    "The document photo is sent to dGost over the encrypted connection and read by dGost AI. " +
                        "Ask each guest for consent before you photograph their ID or passport.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        AiDocumentConsent.acknowledge(context)
                        aiConsentGranted.value = true
                        showAiConsent.value = false
                        showAiSourceChoice.value = true
                    },
                ) { Text("I ask each guest") }
            },
            dismissButton = {
                TextButton(onClick = { showAiConsent.value = false }) { Text("Cancel") }
            },
        )
    }

    // Each button closes the dialog before launching, so returning from the picker or camera does
    // not show it again.
    if (showAiSourceChoice.value) {
        AlertDialog(
            onDismissRequest = { showAiSourceChoice.value = false },
            title = { Text("Document photo") },
            text = { Text("Take a photo of the ID or passport, or choose an image already on this device.") },
            confirmButton = {
                Row {
                    TextButton(
                        onClick = {
                            showAiSourceChoice.value = false
                            choosePhoto.launch("image/*")
                        },
                    ) { Text("Choose image") }
                    TextButton(
                        onClick = {
                            showAiSourceChoice.value = false
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                // The permission is checked at tap time. If it is granted the
                                // camera opens directly; otherwise the request's callback decides.
                                takeDocumentPhoto()
                            } else {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        },
                    ) { Text("Take photo") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showAiSourceChoice.value = false }) { Text("Cancel") }
            },
        )
    }

    // Discarding clears the stored draft and resets the guests, dates, idempotency key and scan
    // state. The chosen property and the sync switch keep their values.
    if (showDiscardConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirmation.value = false },
            title = { Text("Discard this draft?") },
            text = { Text("The stay dates and guests typed on this device are removed. Nothing is sent to dGost.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        CheckInDraftStore.clear(context)
                        guestDrafts.value = listOf(emptyCheckInGuest())
                        activeGuestIndex.intValue = 0
                        arrivalDate.value = LocalDate.now().toString()
                        departureDate.value = LocalDate.now().plusDays(1).toString()
                        idempotencyKey.value = newCheckInKey()
                        mrzVerified.value = false
                        documentScanResult.value = null
                        submitResult.value = null
                        showDiscardConfirmation.value = false
                    },
                ) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirmation.value = false }) { Text("Keep draft") }
            },
        )
    }
}

/**
 * The check-in form: stay, document reading, the active guest's review card and the save
 * actions. Every edit is handed to the routine, which owns the state.
 */
@Composable
internal fun CheckInForm(
    setup: CheckInSetup,
    selectedPropertyId: String,
    arrivalDate: String,
    departureDate: String,
    draft: CheckInGuestDraft,
    guestDrafts: List<CheckInGuestDraft>,
    activeGuestIndex: Int,
    mrzVerified: Boolean,
    scanningDocument: Boolean,
    documentScanResult: DocumentScanResult?,
    submitting: Boolean,
    resumedDraft: Boolean,
    submitResult: CheckInSubmitResult?,
    syncToVilaElasan: Boolean,
    onPropertySelected: (String) -> Unit,
    onArrivalChanged: (String) -> Unit,
    onDepartureChanged: (String) -> Unit,
    onGuestChanged: (CheckInGuestDraft) -> Unit,
    onActiveGuestChanged: (Int) -> Unit,
    onRemoveGuest: (Int) -> Unit,
    onStartScanner: () -> Unit,
    onScanDocument: () -> Unit,
    onDocumentScanAiPrompt: () -> Unit,
    onReadDocument: () -> Unit,
    onSubmit: () -> Unit,
    onSyncChanged: (Boolean) -> Unit,
    onSaveAndExit: () -> Unit,
    onDiscard: () -> Unit,
    onOpenCheckIns: () -> Unit,
    onOpenOrganization: () -> Unit,
) {
    // Kept local to the form, because the country picker only matters to the review card.
    val showCountryPicker = remember { mutableStateOf(false) }
    // Null when the code is blank or not in checkInCountries. CitizenshipButtonContent then shows
    // the raw code or the prompt.
    val selectedCountry = checkInCountries.firstOrNull { it.code == draft.citizenshipCode }
    // Recomputed on every recomposition, so the save button and the problem text always follow the
    // latest edit.
    val validation = checkInValidation(selectedPropertyId, arrivalDate, departureDate, guestDrafts)
    // Scanning or saving blocks the scan buttons and guest removal. The sync switch only checks
    // submitting.
    val busy = submitting || scanningDocument

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // resumedDraft comes from the caller. It adds this note and the discard button.
        if (resumedDraft) {
            item {
                Text(
                    "Draft kept on this device until it is saved to dGost.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        item {
            Card(shape = RoundedCornerShape(20.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("1 · Stay", style = MaterialTheme.typography.titleLarge)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips are selected by id. Once a setup is ready, the setup load has made
                        // sure one of these ids is chosen.
                        setup.properties.forEach { property ->
                            FilterChip(
                                selected = property.id == selectedPropertyId,
                                onClick = { onPropertySelected(property.id) },
                                label = { Text(property.name) },
                            )
                        }
                    }
                    // Typed text goes straight to onArrivalChanged, and any shaping of it is left
                    // to the handler. checkInValidation then parses whatever the field holds.
                    OutlinedTextField(
                        value = arrivalDate,
                        onValueChange = onArrivalChanged,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Arrival date") },
                        placeholder = { Text("YYYY-MM-DD") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = departureDate,
                        onValueChange = onDepartureChanged,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Departure date") },
                        placeholder = { Text("YYYY-MM-DD") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }
        }
        // An item appears only when a submit has returned a result.
        submitResult?.let { result ->
            item { CheckInResultItem(result)(this) }
        }
        item {
            Card(shape = RoundedCornerShape(20.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("2 · Read the document", style = MaterialTheme.typography.titleLarge)
                    // Chips appear only from the second guest on; with one guest there is nothing
                    // to switch to or remove.
                    if (guestDrafts.size > 1) {
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each label joins the non-blank names after the one-based number.
                            // With only a given name the label shows the number and that name;
                            // with neither name the second chip reads 2 · Guest.
                            guestDrafts.forEachIndexed { index, guest ->
                                FilterChip(
                                    selected = index == activeGuestIndex,
                                    onClick = { onActiveGuestChanged(index) },
                                    label = {
                                        Text(
                                            "${index + 1} · " + listOf(guest.givenName, guest.familyName)
                                                .filter(String::isNotBlank)
                                                .joinToString(" ")
                                                .ifBlank { "Guest" },
                                        )
                                    },
                                    trailingIcon = {
                                        Icon(
                                            Icons.Outlined.Close,
                                            contentDescription = "Remove guest ${index + 1}",
                                            modifier = Modifier.size(18.dp).clickable(enabled = !busy) { onRemoveGuest(index) },
                                        )
                                    },
                                )
                            }
                        }
                    }
                    // The MRZ scanner is offered even without dGost AI. Its label depends on
                    // mrzVerified.
                    Button(
                        onClick = onStartScanner,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { CheckInScanButtonContent(mrzVerified)(this) }
                    if (mrzVerified) {
                        Text(
                            "MRZ check digits verified. Review the fields below.",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Needs both the AI flag from the setup and a form that is not busy.
                    OutlinedButton(
                        onClick = onDocumentScanAiPrompt,
                        enabled = setup.documentScanAvailable && !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { CheckInScanningButtonContent(scanningDocument, setup)(this) }
                    // When the setup reports AI as off, a link to organization settings appears
                    // under the disabled button. The last read result still shows below it.
                    if (!setup.documentScanAvailable) {
                        TextButton(onClick = onOpenOrganization, modifier = Modifier.fillMaxWidth()) {
                            Text("Activate dGost AI in organization settings")
                        }
                    }
                    documentScanResult?.let { DocumentScanNotice(it) }
                }
            }
        }
        item {
            Card(shape = RoundedCornerShape(20.dp)) {
                // Card edits go back through onGuestChanged. The guest number shown is one-based.
                GuestReviewCardContent(
                    guestNumber = activeGuestIndex + 1,
                    guestCount = guestDrafts.size,
                    draft = draft,
                    onDraftChanged = onGuestChanged,
                    showCountryPicker = showCountryPicker,
                    selectedCountry = selectedCountry,
                ).invoke(this)
            }
        }
        // Scan next guest is always present. The AI variant appears only when the setup allows
        // document reading.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onScanDocument,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
                    Text(" Scan next guest")
                }
                if (setup.documentScanAvailable) {
                    OutlinedButton(
                        onClick = onReadDocument,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Icon(Icons.Outlined.PersonAddAlt, contentDescription = null)
                        Text(" Read next guest with dGost AI")
                    }
                }
            }
        }
        // The switch appears only when the setup offers the sync. It stays usable during a
        // document scan and locks only during submit.
        if (setup.vilaElasanSyncAvailable) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Also send to Vila Elasan", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "dGost passes the check-in on to Vila Elasan after it is saved.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(checked = syncToVilaElasan, onCheckedChange = onSyncChanged, enabled = !submitting)
                }
            }
        }
        item { CheckInSaveDraftButton(submitting, scanningDocument, onSaveAndExit)(this) }
        // Discard is offered only for a resumed draft.
        if (resumedDraft) {
            item { CheckInDiscardDraftButton(submitting, onDiscard)(this) }
        }
        // The save button and the problem text below it share one validation result.
        item { CheckInSaveButton(validation, submitting, scanningDocument, onSubmit)(this) }
        validation?.let { problem ->
            item { CheckInProblemText(problem)(this) }
        }
        item { CheckInOpenPortalButton(onOpenCheckIns)(this) }
        if (setup.recentGuests.isNotEmpty()) {
            item { Text("Recent check-ins", style = MaterialTheme.typography.titleMedium) }
            // Keys come from the recent guests' ids, which LazyColumn requires to be unique within
            // the list.
            items(setup.recentGuests, key = { it.id }) { guest ->
                Text(
                    "${guest.displayName} · ${guest.arrivalDate} → ${guest.departureDate}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // Picking a country writes its three-letter code into the active guest and closes the picker.
    if (showCountryPicker.value) {
        CountryPickerDialog(
            onSelected = {
                onGuestChanged(draft.copy(citizenshipCode = it.code))
                showCountryPicker.value = false
            },
            onDismiss = { showCountryPicker.value = false },
        )
    }
}

/**
 * A centered spinner with a loading caption that fills the screen.
 */
@Composable
internal fun CheckInLoading() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("Loading check-in…", style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A centered message screen. The caller supplies the primary action and its label, while the
 * secondary button always opens check-in in the portal.
 */
@Composable
internal fun CheckInMessage(
    title: String,
    body: String,
    icon: ImageVector,
    primaryLabel: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    // Scrolls so that a long body stays reachable on small screens. When everything fits, the
    // content stays centered.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(body, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Button(onClick = onPrimary, modifier = Modifier.fillMaxWidth()) { Text(primaryLabel) }
        TextButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) { Text("Open check-in in the portal") }
    }
}

/**
 * Shown after a successful save. Done comes first, then starting a new check-in, then portal
 * reporting as a text link.
 */
@Composable
internal fun CheckInSuccess(
    message: String,
    onNewCheckIn: () -> Unit,
    onOpenReporting: () -> Unit,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text("Check-in saved", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Done") }
        OutlinedButton(
            onClick = onNewCheckIn,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = AddCheckInButtonContent,
        )
        TextButton(onClick = onOpenReporting, modifier = Modifier.fillMaxWidth()) {
            Text("Open guest reporting in the portal")
        }
    }
}

/**
 * The outcome of a submit that did not succeed; a success replaces the whole form instead.
 */
@Composable
internal fun CheckInResultNotice(result: CheckInSubmitResult) {
    // Pairs a title with the body text. Only Failed looks at resultUncertain, to tell an unknown
    // outcome from a definite failure.
    val (title, body) = when (result) {
        is CheckInSubmitResult.Success -> "Saved" to result.message
        is CheckInSubmitResult.ValidationFailed -> "dGost did not accept the check-in" to result.message
        CheckInSubmitResult.SignInRequired -> "Sign in required" to "Sign in again, then save the check-in."
        CheckInSubmitResult.AccessDenied -> "Guest access required" to "This account may not record guest identity data."
        is CheckInSubmitResult.Failed -> if (result.resultUncertain) {
            "The result is not known" to result.message
        } else {
            "Could not save the check-in" to result.message
        }
    }
    Card(shape = RoundedCornerShape(20.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only Success is drawn in the primary color; every other outcome uses the error
            // color.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = if (result is CheckInSubmitResult.Success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Feedback under the AI read button for the last document read.
 */
@Composable
private fun DocumentScanNotice(result: DocumentScanResult) {
    when (result) {
        is DocumentScanResult.Success -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Counts the identities in the answer. One identity gives the singular sentence; three
            // give dGost AI read 3 identities.
            val count = result.prefill.guestDrafts.size
            Text(
                (if (count == 1) "dGost AI read the document." else "dGost AI read $count identities.") +
                    " Check every field against the document.",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            result.prefill.averageConfidence?.let {
                // Turns the fraction into a whole percent, truncating: 0.876 shows as 87 %.
                // Nothing is shown when the answer has no confidence.
                Text("Confidence ${(it * 100).toInt()} %", style = MaterialTheme.typography.bodySmall)
            }
            // Each warning from the reader gets its own line in the error color.
            result.prefill.warnings.forEach {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        DocumentScanResult.SignInRequired -> Text(
            "Sign in again to read documents with dGost AI.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        DocumentScanResult.AccessDenied -> Text(
            "This account may not use dGost AI document reading.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        is DocumentScanResult.Failed -> Text(
            result.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A searchable list of checkInCountries. The query lives inside the dialog, so it starts empty
 * each time the dialog opens.
 */
@Composable
private fun CountryPickerDialog(onSelected: (CountryOption) -> Unit, onDismiss: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val search = query.value.trim()
    // An empty query shows every country. Otherwise a country matches when its name contains the
    // text or its code equals the text, ignoring case. A partial code only matches if some country
    // name happens to contain those letters.
    val matches = checkInCountries.filter {
        search.isEmpty() || it.name.contains(search, ignoreCase = true) || it.code.equals(search, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Citizenship") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search country") },
                    singleLine = true,
                )
                // The height is capped so the list scrolls inside the dialog instead of pushing
                // its buttons off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(matches, key = { it.code }) { country ->
                        TextButton(onClick = { onSelected(country) }, modifier = Modifier.fillMaxWidth()) {
                            Text("${country.name} · ${country.code}", modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/** A citizenship choice: the official 3-letter code dGost saves and the country's name. */
data class CountryOption(val code: String, val name: String)

/**
 * Built once, on first use. Each two-letter region from Locale.getISOCountries becomes its
 * three-letter code and English name, and runCatching drops regions whose three-letter code cannot
 * be read. Then only three-character codes are kept, the first entry for each code wins, and the
 * list is sorted by name. Unique codes matter because the picker uses them as list keys.
 */
internal val checkInCountries: List<CountryOption> by lazy {
    Locale.getISOCountries()
        .mapNotNull { region ->
            val locale = Locale("", region)
            runCatching { CountryOption(locale.isO3Country, locale.getDisplayCountry(Locale.ENGLISH)) }.getOrNull()
        }
        .filter { it.code.length == 3 }
        .distinctBy { it.code }
        .sortedBy { it.name }
}

/**
 * Label for the citizenship button. A known code shows the name and code, an unknown typed code
 * shows only the code, and a blank code shows the prompt. Each text starts with a space to
 * separate it from the icon.
 */
internal fun CitizenshipButtonContent(
    selectedCountry: CountryOption?,
    draft: CheckInGuestDraft,
): @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Public, contentDescription = null)
    Text(
        when {
            selectedCountry != null -> " ${selectedCountry.name} · ${selectedCountry.code}"
            draft.citizenshipCode.isNotBlank() -> " ${draft.citizenshipCode}"
            else -> " Choose country"
        },
    )
}

/** Labels of the form's draft and portal buttons. */
internal object CheckInFormButtonLabels {
    /**
     * The leading space in each label separates the text from its icon.
     */
    val saveDraftLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Save, contentDescription = null)
        Text(" Save draft and exit")
    }
    val discardDraftLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
        Text(" Discard draft")
    }
    val openCheckInsInPortalLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.OpenInNew, contentDescription = null)
        Text(" Open Check-ins in the portal")
    }
}

/**
 * Keeps the unfinished check-in on this device between visits. A draft without typed guest data
 * is not worth keeping, so saving it removes the stored one.
 */
internal object CheckInDraftStore {
    /**
     * Names of the private preferences file and of its single draft entry. Only one draft is kept
     * at a time.
     */
    private const val PREFERENCES = "dgost_check_in"
    private const val DRAFT = "local_draft"

    /**
     * Stores the draft as JSON text and replaces any earlier one. apply writes asynchronously, so
     * the call can return before the write reaches disk.
     */
    fun save(context: Context, draft: StoredCheckInDraft) {
        if (!draft.hasGuestData) {
            clear(context)
            return
        }
        preferences(context).edit().putString(DRAFT, draft.toJson().toString()).apply()
    }

    /**
     * Removing the entry is enough for load to return null.
     */
    fun clear(context: Context) {
        preferences(context).edit().remove(DRAFT).apply()
    }

    /** A stored draft that no longer reads back is treated as absent. */
    fun load(context: Context): StoredCheckInDraft? =
        preferences(context).getString(DRAFT, null)?.let {
            // Both malformed JSON and a failing fromJson give null here, so a corrupt entry
            // behaves like no draft.
            runCatching { StoredCheckInDraft.fromJson(JSONObject(it)) }.getOrNull()
        }

    /**
     * Always opened through the application context.
     */
    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

/**
 * The blank guest used for a new draft, for a new scan slot and for out-of-range lookups. Only the
 * document type has a preset value, passport.
 */
internal fun emptyCheckInGuest(): CheckInGuestDraft = CheckInGuestDraft(
    givenName = "",
    familyName = "",
    birthDate = "",
    sex = "",
    documentType = "passport",
    documentNumber = "",
    citizenshipCode = "",
)

/** A fresh idempotency key, so a retried submit of the same check-in is recorded once. */
internal fun newCheckInKey(): String = "dgost-check-in-${UUID.randomUUID()}"

/** Keeps the digits of a typed date and places the dashes of YYYY-MM-DD. */
internal fun dateInput(value: String): String {
    // Only the first eight digits count; every other character is dropped.
    val digits = value.filter(Char::isDigit).take(8)
    return buildString {
        // Dashes go before the fifth and seventh digit, so partial input grows as it is typed. For
        // example, 12345 becomes 1234-5, and 1234567890 becomes 1234-56-78 after cutting to eight
        // digits.
        digits.forEachIndexed { index, digit ->
            if (index == 4 || index == 6) append('-')
            append(digit)
        }
    }
}

/** Upper-case Latin letters and digits only, at most maxLength of them. */
internal fun String.alphaNumericInput(maxLength: Int): String =
    uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(maxLength)

/**
 * Replaces the guest at the active index and keeps the others. An index outside the list leaves
 * every guest as it was. A new list is assigned so the state notices the change.
 */
internal fun updateActiveGuest(
    guestDrafts: MutableState<List<CheckInGuestDraft>>,
    activeGuestIndex: MutableIntState,
    guest: CheckInGuestDraft,
) {
    guestDrafts.value = guestDrafts.value.mapIndexed { index, current ->
        if (index == activeGuestIndex.intValue) guest else current
    }
}

/** Null when the guest is complete, otherwise the missing fields. */
internal fun validateGuest(draft: CheckInGuestDraft): String? {
    // Fields are checked in form order, which is also the order they appear in the message.
    val missing = buildList {
        if (draft.givenName.isBlank()) add("given name")
        if (draft.familyName.isBlank()) add("family name")
        // The birth date must parse as YYYY-MM-DD. Any other text, including a partly typed date,
        // counts as missing.
        if (runCatching { LocalDate.parse(draft.birthDate) }.isFailure) add("birth date")
        // Only the exact upper-case letters M and F pass.
        if (draft.sex != "M" && draft.sex != "F") add("sex")
        if (draft.documentNumber.isBlank()) add("document number")
        // Needs exactly three upper-case Latin letters, which is the form the country picker
        // writes.
        if (!draft.citizenshipCode.matches(Regex("[A-Z]{3}"))) add("citizenship")
    }
    // Example: a blank given name and sex X give missing given name, sex.
    return if (missing.isEmpty()) null else "missing ${missing.joinToString(", ")}."
}

/** The form-level problem that keeps the save button disabled, or null when it may be saved. */
internal fun checkInValidation(
    propertyId: String,
    arrivalDate: String,
    departureDate: String,
    guests: List<CheckInGuestDraft>,
): String? {
    // Stops at the first problem, checking in this order: property, arrival, departure, date
    // order, then guests by position.
    if (propertyId.isBlank()) return "Choose the property."
    val arrival = runCatching { LocalDate.parse(arrivalDate) }.getOrNull()
        ?: return "Enter the arrival date as YYYY-MM-DD."
    val departure = runCatching { LocalDate.parse(departureDate) }.getOrNull()
        ?: return "Enter the departure date as YYYY-MM-DD."
    // Departure must be strictly later, so the same day for both dates is rejected.
    if (!departure.isAfter(arrival)) return "The departure date must be after the arrival date."
    // Only the first incomplete guest is reported, numbered from one, as in Guest 2: missing birth
    // date.
    guests.forEachIndexed { index, guest ->
        validateGuest(guest)?.let { return "Guest ${index + 1}: $it" }
    }
    return null
}

/**
 * Passes every state holder to CheckInSubmitCoroutine and runs it in the caller's coroutine.
 */
internal suspend fun submitCheckIn(
    api: CheckInApi,
    setup: CheckInSetupResult,
    selectedPropertyId: MutableState<String>,
    idempotencyKey: MutableState<String>,
    arrivalDate: MutableState<String>,
    departureDate: MutableState<String>,
    guestDrafts: MutableState<List<CheckInGuestDraft>>,
    syncToVilaElasan: MutableState<Boolean>,
    context: Context,
    onDiagnosticChanged: (String?) -> Unit,
    retainLocalDraft: MutableState<Boolean>,
    setupState: MutableState<CheckInSetupResult?>,
    submitResult: MutableState<CheckInSubmitResult?>,
    submitting: MutableState<Boolean>,
) {
    CheckInSubmitCoroutine(
        api = api,
        setupResult = setup,
        selectedPropertyId = selectedPropertyId,
        idempotencyKey = idempotencyKey,
        arrivalDate = arrivalDate,
        departureDate = departureDate,
        guestDrafts = guestDrafts,
        syncToVilaElasan = syncToVilaElasan,
        context = context,
        onDiagnosticChanged = onDiagnosticChanged,
        retainLocalDraft = retainLocalDraft,
        setupState = setupState,
        submitResult = submitResult,
        submitting = submitting,
    )()
}

/**
 * The note DGostApp keeps for debug reports: the stage and the kind of outcome, never names,
 * document numbers or the server's message.
 */
internal fun CheckInSubmitResult.redactedDiagnostic(stage: String): String =
    "check-in $stage: " + when (this) {
        is CheckInSubmitResult.Success -> "saved"
        is CheckInSubmitResult.ValidationFailed -> "validation failed"
        CheckInSubmitResult.SignInRequired -> "sign-in required"
        CheckInSubmitResult.AccessDenied -> "access denied"
        is CheckInSubmitResult.Failed -> if (resultUncertain) "result uncertain" else "failed"
    }

/**
 * The same redaction for document reads: only the number of identities, never their content.
 */
internal fun DocumentScanResult.redactedDiagnostic(stage: String): String =
    "check-in $stage: " + when (this) {
        is DocumentScanResult.Success -> "read ${prefill.guestDrafts.size} identities"
        DocumentScanResult.SignInRequired -> "sign-in required"
        DocumentScanResult.AccessDenied -> "access denied"
        is DocumentScanResult.Failed -> "failed"
    }

/**
 * Creates the folder when it is absent. The random name keeps repeated photos from sharing a file.
 * The file itself is not created here.
 */
internal fun newDocumentPhotoFile(context: Context): File =
    File(File(context.cacheDir, DOCUMENT_PHOTO_FOLDER).apply { mkdirs() }, "document-${UUID.randomUUID()}.jpg")

/**
 * Copies the chosen image into a private JPEG. A JPEG is kept byte for byte; any other image is
 * decoded and written again as JPEG, which is what the document reader accepts.
 */
internal suspend fun importDocumentPhoto(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
    // A null stream becomes an IllegalStateException with a readable message. The whole image is
    // read into memory.
    val bytes = checkNotNull(context.contentResolver.openInputStream(uri)) { "The image could not be opened." }
        .use { it.readBytes() }
    // The destination is made before the format check, so both branches and the error path use the
    // same file.
    val photo = newDocumentPhotoFile(context)
    try {
        // An image whose leading bytes pass this check is copied as it is. The check needs at
        // least four bytes.
        if (bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            photo.writeBytes(bytes)
        } else {
            // decodeByteArray returns null for data it cannot decode, and that null is turned into
            // an exception with a message here.
            val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "The image could not be decoded." }
            // Writes at quality 90. check throws if compress reports failure, which sends control
            // to the cleanup below.
            photo.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
            bitmap.recycle()
        }
    } catch (error: Exception) {
        // A failed import leaves no partial file in the cache, and the error still reaches the
        // caller.
        photo.delete()
        throw error
    }
    photo
}

/**
 * Sends the pending photo to dGost AI and fills the guests from the answer: the identities read
 * replace the active guest, in order. The photo is deleted once it has been sent.
 */
internal fun processDocumentPhoto(
    scope: CoroutineScope,
    pendingDocumentPhoto: MutableState<File?>,
    scanningDocument: MutableState<Boolean>,
    api: CheckInApi,
    onDiagnosticChanged: (String) -> Unit,
    guestDrafts: MutableState<List<CheckInGuestDraft>>,
    activeGuestIndex: MutableIntState,
    mrzVerified: MutableState<Boolean>,
    submitResult: MutableState<CheckInSubmitResult?>,
    setupState: MutableState<CheckInSetupResult?>,
    documentScanResult: MutableState<DocumentScanResult?>,
    pending: File,
) {
    // Marks the file as pending, makes the form busy and clears the previous read result before
    // any work starts.
    pendingDocumentPhoto.value = pending
    scanningDocument.value = true
    documentScanResult.value = null
    // Runs in the screen's scope, so leaving the screen cancels the read.
    scope.launch {
        // Only a failure to read the file becomes this fixed message. scanDocument's own outcome
        // comes back as the result.
        val result = runCatching { withContext(Dispatchers.IO) { pending.readBytes() } }
            .map { api.scanDocument(it) }
            .getOrElse { DocumentScanResult.Failed("The photo could not be read. Take a new photo.") }
        // Deleted once the read is done, before the result is handled.
        withContext(Dispatchers.IO) { pending.delete() }
        // Cleared only if the slot still holds this file, so a newer photo taken in the meantime
        // stays pending.
        if (pendingDocumentPhoto.value == pending) pendingDocumentPhoto.value = null
        // Only the redacted form reaches the host.
        onDiagnosticChanged(result.redactedDiagnostic("document scan"))
        when (result) {
            is DocumentScanResult.Success -> {
                // Clamped so that a stale index still lands on a real guest.
                val index = activeGuestIndex.intValue.coerceIn(0, guestDrafts.value.lastIndex)
                // The identities read take the active guest's place, in order. Example: guests A,
                // B, C with index 1 and identities X, Y become A, X, Y, C with X active. With no
                // identities, B is dropped and C becomes active.
                guestDrafts.value = guestDrafts.value.take(index) + result.prefill.guestDrafts + guestDrafts.value.drop(index + 1)
                activeGuestIndex.intValue = index
                mrzVerified.value = false
                submitResult.value = null
            }
            // An expired session replaces the setup state with SignInRequired, not just the
            // notice.
            DocumentScanResult.SignInRequired -> setupState.value = CheckInSetupResult.SignInRequired
            else -> Unit
        }
        // Published last, along with clearing the busy flag, after the guests have been updated.
        documentScanResult.value = result
        scanningDocument.value = false
    }
}
