// Stand-in for ML Kit text recognition's com.google.mlkit.vision.text.latin.TextRecognizerOptions (the
// real recognizer's model is native code the JVM cannot load). Only DEFAULT_OPTIONS, which the app hands
// to TextRecognition.getClient.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
