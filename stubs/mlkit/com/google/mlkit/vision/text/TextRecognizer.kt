// Stand-in for ML Kit text recognition's com.google.mlkit.vision.text.TextRecognizer, whose recognition
// model is native code the JVM cannot load. Only process() and close(). It recognizes nothing: every
// frame gives a real play-services Task holding empty text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class TextRecognizer internal constructor() : Closeable {
    /**
     * The Task is already complete here, unlike ML Kit's.
     */
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(emptyList()))

    override fun close() {}
}
