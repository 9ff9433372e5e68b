/*
 * Submits the check-in form and publishes the outcome to shared Compose state. It builds one
 * command from the current property, dates, guests, sync flag and idempotency key, and awaits the
 * API. It then updates the local draft, the diagnostic callback, the setup state and the submit
 * result, and finally clears the submitting flag.
 */
package com.valmevia.dgost.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CheckInSubmitCoroutine(
    private val api: CheckInApi,
    private val setupResult: CheckInSetupResult,
    private val selectedPropertyId: MutableState<String>,
    private val idempotencyKey: MutableState<String>,
    private val arrivalDate: MutableState<String>,
    private val departureDate: MutableState<String>,
    private val guestDrafts: MutableState<List<CheckInGuestDraft>>,
    private val syncToVilaElasan: MutableState<Boolean>,
    private val context: Context,
    private val onDiagnosticChanged: (String) -> Unit,
    private val retainLocalDraft: MutableState<Boolean>,
    private val setupState: MutableState<CheckInSetupResult?>,
    private val submitResult: MutableState<CheckInSubmitResult?>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Precondition: setupResult must be Ready. Any other variant throws ClassCastException
        // before the API is called.
        val result =
            api.submit(
                CheckInCommand(
                    propertyId = selectedPropertyId.value,
                    reservationId = (setupResult as CheckInSetupResult.Ready).setup.reservationId,
                    idempotencyKey = idempotencyKey.value,
                    arrivalDate = arrivalDate.value,
                    departureDate = departureDate.value,
                    guests = guestDrafts.value,
                    syncToVilaElasan = syncToVilaElasan.value,
                ),
            )
        if (result is CheckInSubmitResult.Success) {
            // Turning retention off means a dispose effect reading this flag clears the stored
            // draft instead of saving it again. The clear below removes it now as well.
            retainLocalDraft.value = false
            CheckInDraftStore.clear(context)
        }
        // A diagnostic is reported for every result, not only failures, and is tagged with the
        // "submit" step.
        onDiagnosticChanged(result.redactedDiagnostic("submit"))
        // Authentication and permission failures are copied into the setup state so the screen
        // leaves the form. Other failures leave setup unchanged and appear only through
        // submitResult.
        if (result == CheckInSubmitResult.SignInRequired) {
            setupState.value = CheckInSetupResult.SignInRequired
        } else if (result == CheckInSubmitResult.AccessDenied) {
            setupState.value = CheckInSetupResult.AccessDenied
        }
        submitResult.value = result
        // This runs only after the result is published, so the UI never sees submitting false
        // while the result is still stale.
        submitting.value = false
    }
}
