/*
 * Releases the camera-scanning resources when the owning DisposableEffect leaves composition. It
 * unbinds all use cases from the camera provider, stops the executor and closes the barcode
 * scanner.
 */
package com.valmevia.dgost.android

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

internal class BreakfastQrCameraDisposable(
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
    private val executor: ExecutorService,
    private val scanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        // If the provider was never set, the null value skips unbinding.
        cameraProviderState.value?.unbindAll()
        executor.shutdown()
        scanner.close()
    }
}
