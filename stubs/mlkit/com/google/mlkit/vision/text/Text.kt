// Stand-in for ML Kit text recognition's com.google.mlkit.vision.text.Text, whose recognition model is
// native code the JVM cannot load. Only the members the app reads: the recognized text blocks and their
// lines. The stand-in recognizer returns it empty.
package com.google.mlkit.vision.text

/**
 * ML Kit's Text also has getText() and geometry.
 */
class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String)
}
