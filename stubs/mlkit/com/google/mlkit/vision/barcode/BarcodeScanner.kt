// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: only process() and close(),
// decoding the frame's luminance (Y) plane with ZXing instead of ML Kit's native decoder. The result is
// a real play-services Task, as with ML Kit; a frame without a code gives an empty list.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable

class BarcodeScanner internal constructor() : Closeable {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.TRY_HARDER to true))
    }

    fun process(image: InputImage): Task<List<Barcode>> =
        try {
            // Decodes on the calling thread and returns a Task that is already complete, while ML
            // Kit decodes in the background and completes the Task later.
            Tasks.forResult(decode(image))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    override fun close() {
        reader.reset()
    }

    private fun decode(image: InputImage): List<Barcode> {
        val frame = image.mediaImage
        val width = frame.width
        val height = frame.height
        val plane = frame.planes[0]
        val buffer = plane.buffer.duplicate()
        val luminance = ByteArray(width * height)
        for (row in 0 until height) {
            for (column in 0 until width) {
                luminance[row * width + column] = buffer.get(row * plane.rowStride + column * plane.pixelStride)
            }
        }
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (notFound: ReaderException) {
            return emptyList()
        }
        // Gives at most one code per frame, while ML Kit can return every code it finds in the
        // image.
        return listOf(Barcode(formatOf(result.barcodeFormat), result.text))
    }

    private fun formatOf(format: BarcodeFormat): Int = when (format) {
        BarcodeFormat.QR_CODE -> Barcode.FORMAT_QR_CODE
        BarcodeFormat.CODE_128 -> Barcode.FORMAT_CODE_128
        BarcodeFormat.CODE_39 -> Barcode.FORMAT_CODE_39
        BarcodeFormat.CODE_93 -> Barcode.FORMAT_CODE_93
        BarcodeFormat.CODABAR -> Barcode.FORMAT_CODABAR
        BarcodeFormat.EAN_13 -> Barcode.FORMAT_EAN_13
        BarcodeFormat.EAN_8 -> Barcode.FORMAT_EAN_8
        BarcodeFormat.ITF -> Barcode.FORMAT_ITF
        BarcodeFormat.UPC_A -> Barcode.FORMAT_UPC_A
        BarcodeFormat.UPC_E -> Barcode.FORMAT_UPC_E
        BarcodeFormat.DATA_MATRIX -> Barcode.FORMAT_DATA_MATRIX
        BarcodeFormat.AZTEC -> Barcode.FORMAT_AZTEC
        BarcodeFormat.PDF_417 -> Barcode.FORMAT_PDF417
        else -> Barcode.FORMAT_UNKNOWN
    }
}
