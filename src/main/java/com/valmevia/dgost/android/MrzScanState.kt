/*
 * States of the camera scan screen, from awaiting permission through scanning to a found result.
 */
package com.valmevia.dgost.android

sealed interface MrzScanState {
    data object AwaitingPermission : MrzScanState
    data object PermissionDenied : MrzScanState
    data object Scanning : MrzScanState
    data class Found(val result: MrzResult) : MrzScanState
}
