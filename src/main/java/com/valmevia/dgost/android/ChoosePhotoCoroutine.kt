/*
 * Handles an image the user picked, given as a Uri. The image is first imported into a local file.
 * On success, that file and all the shared screen state go to processDocumentPhoto. On failure, no
 * scan starts: the scanning flag is cleared and a Failed scan result with a user-facing message is
 * posted.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ChoosePhotoCoroutine(
    private val context: Context,
    private val selected: Uri,
    private val scope: CoroutineScope,
    private val pendingDocumentPhoto: MutableState<File?>,
    private val scanningDocument: MutableState<Boolean>,
    private val api: CheckInApi,
    private val onDiagnosticChanged: (String) -> Unit,
    private val guestDrafts: MutableState<List<CheckInGuestDraft>>,
    private val activeGuestIndex: MutableIntState,
    private val mrzVerified: MutableState<Boolean>,
    private val submitResult: MutableState<CheckInSubmitResult?>,
    private val setupState: MutableState<CheckInSetupResult?>,
    private val documentScanResult: MutableState<DocumentScanResult?>,
) {
    suspend operator fun invoke() {
        // Only the import is guarded. An exception thrown inside the onSuccess lambda, including
        // from processDocumentPhoto, is not caught here.
        runCatching { importDocumentPhoto(context, selected) }
            .onSuccess { importedPhoto ->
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
                    pending = importedPhoto,
                )
            }
            .onFailure {
                // Reset here because processDocumentPhoto, which receives this flag on the success
                // path, is never called when the import fails.
                scanningDocument.value = false
                documentScanResult.value =
                    DocumentScanResult.Failed("The selected image could not be opened. Choose another image or take a new photo.")
            }
    }
}
