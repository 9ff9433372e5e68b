package com.valmevia.dgost.android

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect whose setup acquires nothing.
 */
class MrzScanScreenDisposable : DisposableEffectResult {
    // Nothing to release when the effect leaves the composition.
    override fun dispose() {}
}
