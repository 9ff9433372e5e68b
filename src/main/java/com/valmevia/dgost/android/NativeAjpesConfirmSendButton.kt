/*
 * Renders a button that sets the shared submitting flag and then launches submitNativeAjpesReport
 * in the caller's coroutine scope. The result, submitting and confirm states are passed through
 * unchanged, so the submit function can update them when the request finishes.
 */
package com.valmevia.dgost.android

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun NativeAjpesConfirmSendButton(
    scope: CoroutineScope,
    report: MobileWorkspaceItem,
    onChanged: () -> Unit,
    onSignIn: () -> Unit,
    submitting: MutableState<Boolean>,
    api: MobileOperationsApi,
    result: MutableState<MobileCommandResult?>,
    confirm: MutableState<Boolean>,
) {
    Button(
        onClick = {
            submitting.value = true
            scope.launch {
                submitNativeAjpesReport(
                    api,
                    report,
                    onChanged,
                    onSignIn,
                    result,
                    submitting,
                    confirm,
                )
            }
        },
        enabled = !submitting.value,
        content = {
            NativeAjpesReportButtonLabel(submitting)
        },
    )
}
