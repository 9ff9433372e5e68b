// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (the real library decodes in native
// code the JVM cannot load). Only the member the app calls: fromMediaImage. It keeps the camera frame
// so the BarcodeScanner stand-in can read its luminance (Y) plane.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val mediaImage: Image) {
    companion object {
        /**
         * rotationDegrees is ignored here; ML Kit rotates the frame by it.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image)
    }
}
