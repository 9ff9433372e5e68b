// Stand-in for ML Kit text recognition's com.google.mlkit.vision.text.TextRecognition, whose recognition
// model is native code the JVM cannot load. Only getClient(options), which returns the stand-in
// recognizer (it recognizes nothing and returns empty text).
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    /**
     * The options are ignored here.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
