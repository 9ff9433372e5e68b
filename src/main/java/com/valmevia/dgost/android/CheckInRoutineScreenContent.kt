/*
 * Renders the check-in screen, choosing a loading view, a sign-in prompt, an access-denied
 * message, a failure message, a success view or the form from the setup and submit results it is
 * handed. It also routes every form event back into the state holders it receives. The class keeps
 * no state of its own. Each mutable value is a Compose state object owned by the caller, so a
 * write from a callback here recomposes wherever that value is read. The setup result is checked
 * first, and only a Ready setup leads to the form or, after a successful submission, the success
 * view. Submission runs in the supplied coroutine scope through submitCheckIn, which gets the same
 * holders, including submitting and submitResult.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles callbacks, collaborators and shared state holders for one screen. invoke reads some
 * holders to build the UI. Callbacks write others, such as showScanner, showAiConsent,
 * showAiSourceChoice, retainLocalDraft and showDiscardConfirmation, which are never read in this
 * class.
 */
internal class CheckInRoutineScreenContent(
    private val onSignIn: () -> Unit,
    private val onOpenPortal: (String) -> Unit,
    private val onFinished: () -> Unit,
    private val context: Context,
    private val draft: CheckInGuestDraft,
    private val localDraft: StoredCheckInDraft,
    private val scope: CoroutineScope,
    private val onDiagnosticChanged: (String?) -> Unit,
    private val setupState: MutableState<CheckInSetupResult?>,
    private val reloadKey: MutableIntState,
    private val submitResult: MutableState<CheckInSubmitResult?>,
    private val retainLocalDraft: MutableState<Boolean>,
    private val guestDrafts: MutableState<List<CheckInGuestDraft>>,
    private val activeGuestIndex: MutableIntState,
    private val mrzVerified: MutableState<Boolean>,
    private val idempotencyKey: MutableState<String>,
    private val selectedPropertyId: MutableState<String>,
    private val arrivalDate: MutableState<String>,
    private val departureDate: MutableState<String>,
    private val scanningDocument: MutableState<Boolean>,
    private val documentScanResult: MutableState<DocumentScanResult?>,
    private val submitting: MutableState<Boolean>,
    private val syncToVilaElasan: MutableState<Boolean>,
    private val showScanner: MutableState<Boolean>,
    private val aiConsentGranted: MutableState<Boolean>,
    private val showAiSourceChoice: MutableState<Boolean>,
    private val showAiConsent: MutableState<Boolean>,
    private val api: CheckInApi,
    private val showDiscardConfirmation: MutableState<Boolean>,
) {
    // Declared as an operator so an instance can be called like a composable function. Because it
    // is @Composable, every state .value read inside it is tracked for recomposition.
    @Composable
operator fun invoke() {
            // Copying the state into a local lets the is-branches smart-cast to Failed and Ready,
            // which a MutableState's value property does not allow.
            val resolvedSetup = setupState.value
            when (resolvedSetup) {
                // A null result means setup has not resolved yet.
                null -> CheckInLoading()
                // Both the sign-in message and the two messages below send their secondary action
                // to the portal's check-in page.
                CheckInSetupResult.SignInRequired -> CheckInMessage(
                    title = "Sign in to dGost",
                    body = "Sign in once, then the app and portal use the same dGost guest book.",
                    icon = Icons.AutoMirrored.Outlined.Login,
                    primaryLabel = "Sign in",
                    onPrimary = onSignIn,
                    onSecondary = { onOpenPortal("/guests/check-in") },
                )
                // Access denied leaves the screen through onFinished. The Failed branch below
                // retries only by incrementing reloadKey; nothing in this class reloads setup
                // directly.
                CheckInSetupResult.AccessDenied -> CheckInMessage(
                    title = "Guest access required",
                    body = "dGost has not granted this account permission to view and record guest identity data.",
                    icon = Icons.Outlined.Lock,
                    primaryLabel = "Open Check-ins",
                    onPrimary = onFinished,
                    onSecondary = { onOpenPortal("/guests/check-in") },
                )
                is CheckInSetupResult.Failed -> CheckInMessage(
                    title = "Could not start check-in",
                    body = resolvedSetup.message,
                    icon = Icons.Outlined.Refresh,
                    primaryLabel = "Try again",
                    onPrimary = { reloadKey.intValue++ },
                    onSecondary = { onOpenPortal("/guests/check-in") },
                )
                is CheckInSetupResult.Ready -> {
                    // Read once so the Success smart cast applies. A null or non-success result
                    // still shows the form and is passed into it.
                    val resolvedSubmitResult = submitResult.value
                    if (resolvedSubmitResult is CheckInSubmitResult.Success) {
                        // Starting a new check-in clears the stored draft and resets to one empty
                        // guest at index 0. It also issues a fresh idempotency key so the next
                        // submission is not keyed like the one that just succeeded. Property and
                        // dates are left unchanged.
                        CheckInSuccess(
                            message = resolvedSubmitResult.message,
                            onNewCheckIn = {
                                retainLocalDraft.value = true
                                CheckInDraftStore.clear(context)
                                guestDrafts.value = listOf(emptyCheckInGuest())
                                activeGuestIndex.intValue = 0
                                mrzVerified.value = false
                                submitResult.value = null
                                idempotencyKey.value = newCheckInKey()
                            },
                            onOpenReporting = { onOpenPortal("/guests/reporting") },
                            onDone = onFinished,
                        )
                    } else {
                        // Most edits clear submitResult so an outcome from the previous attempt no
                        // longer shows. Dates pass through dateInput before they are stored. Guest
                        // edits, switching guests and removals reset mrzVerified, so a
                        // verification never carries over to changed or different guest data.
                        CheckInForm(
                            setup = resolvedSetup.setup,
                            selectedPropertyId = selectedPropertyId.value,
                            arrivalDate = arrivalDate.value,
                            departureDate = departureDate.value,
                            draft = draft,
                            guestDrafts = guestDrafts.value,
                            activeGuestIndex = activeGuestIndex.intValue,
                            mrzVerified = mrzVerified.value,
                            scanningDocument = scanningDocument.value,
                            documentScanResult = documentScanResult.value,
                            submitting = submitting.value,
                            resumedDraft = localDraft.hasGuestData,
                            submitResult = submitResult.value,
                            syncToVilaElasan = syncToVilaElasan.value,
                            onPropertySelected = {
                                selectedPropertyId.value = it
                                submitResult.value = null
                            },
                            onArrivalChanged = {
                                arrivalDate.value = dateInput(it)
                                submitResult.value = null
                            },
                            onDepartureChanged = {
                                departureDate.value = dateInput(it)
                                submitResult.value = null
                            },
                            onGuestChanged = {
                                updateActiveGuest(guestDrafts, activeGuestIndex, it)
                                mrzVerified.value = false
                                submitResult.value = null
                            },
                            onActiveGuestChanged = {
                                activeGuestIndex.intValue = it
                                mrzVerified.value = false
                                documentScanResult.value = null
                            },
                            onRemoveGuest = { index ->
                                if (guestDrafts.value.size > 1) {
                                    // Removal runs only while more than one guest exists, so the
                                    // list never becomes empty. From here on, guestDrafts.value is
                                    // already the shortened list.
                                    guestDrafts.value = guestDrafts.value.filterIndexed { guestIndex, _ -> guestIndex != index }
                                    // Keep the active guest selected, clamped to the shortened list.
                                    activeGuestIndex.intValue = when {
                                        // A guest after the removed one shifts down by one. For
                                        // example, with [A, B, C], active 2 (C) and index 0
                                        // removed, the list becomes [B, C] and active becomes 1,
                                        // still C.
                                        activeGuestIndex.intValue > index -> activeGuestIndex.intValue - 1
                                        // This case catches removal of the active last guest. For
                                        // example, with [A, B, C], active 2 and index 2 removed,
                                        // the new size is 2, 2 >= 2, and active becomes lastIndex
                                        // 1.
                                        activeGuestIndex.intValue >= guestDrafts.value.size -> guestDrafts.value.lastIndex
                                        else -> activeGuestIndex.intValue
                                    }
                                    // Removal also drops any scan result, since it belonged to the
                                    // previous active guest.
                                    mrzVerified.value = false
                                    documentScanResult.value = null
                                }
                            },
                            onStartScanner = { showScanner.value = true },
                            onScanDocument = {
                                val error = validateGuest(draft)
                                if (error == null) {
                                    // validateGuest checks the draft passed to this class. On
                                    // success an empty guest is appended and made active. For
                                    // example, with two guests the list grows to three and the
                                    // active index becomes 2.
                                    guestDrafts.value = guestDrafts.value + emptyCheckInGuest()
                                    activeGuestIndex.intValue = guestDrafts.value.lastIndex
                                    mrzVerified.value = false
                                    documentScanResult.value = null
                                    submitResult.value = null
                                    // The scanner is shown only after the new empty guest is
                                    // active and earlier scan and submit results are cleared.
                                    showScanner.value = true
                                } else {
                                    // When validation fails, only the scan message changes. The
                                    // guest list and active index stay as they were.
                                    documentScanResult.value = DocumentScanResult.Failed("Finish this guest before scanning the next one: $error")
                                }
                            },
                            onDocumentScanAiPrompt = {
                                documentScanResult.value = null
                                if (aiConsentGranted.value) showAiSourceChoice.value = true else showAiConsent.value = true
                            },
                            onReadDocument = {
                                val error = validateGuest(draft)
                                if (error == null) {
                                    // Same preparation as scanning, but it ends in the AI flow
                                    // instead of the scanner.
                                    guestDrafts.value = guestDrafts.value + emptyCheckInGuest()
                                    activeGuestIndex.intValue = guestDrafts.value.lastIndex
                                    mrzVerified.value = false
                                    documentScanResult.value = null
                                    submitResult.value = null
                                    // Once consent has been granted, the source choice opens
                                    // directly. Otherwise the consent prompt comes first.
                                    if (aiConsentGranted.value) showAiSourceChoice.value = true else showAiConsent.value = true
                                } else {
                                    // The error text from validateGuest is appended so the user
                                    // sees what is still missing.
                                    documentScanResult.value = DocumentScanResult.Failed("Finish this guest before reading the next one: $error")
                                }
                            },
                            onSubmit = {
                                if (!submitting.value) {
                                    // Setting submitting before launching means a second tap is
                                    // ignored while a submission is in flight. Nothing in this
                                    // class sets it back to false; submitCheckIn receives the
                                    // holder.
                                    submitting.value = true
                                    // The coroutine runs in the caller's scope, so its lifetime
                                    // follows that scope rather than this composition.
                                    scope.launch {
                                        // The state holders themselves are passed, not their
                                        // values, so submitCheckIn reads what is current when it
                                        // runs and can publish results and setup changes. The
                                        // setup is the Ready value captured when this composition
                                        // ran.
                                        submitCheckIn(
                                            api = api,
                                            setup = resolvedSetup,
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
                                        )
                                    }
                                }
                            },
                            onSyncChanged = { syncToVilaElasan.value = it },
                            onSaveAndExit = {
                                CheckInDraftStore.save(context, localDraft)
                                onFinished()
                            },
                            onDiscard = { showDiscardConfirmation.value = true },
                            onOpenCheckIns = { onOpenPortal("/guests/check-in") },
                            onOpenOrganization = { onOpenPortal("/settings/organization") },
                        )
                    }
                }
            }
        }
}
