// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: only the format constants (plain
// values of its own) and the format / rawValue members the app reads. Values are produced by the ZXing-backed
// BarcodeScanner.
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val rawValue: String?) {
    companion object {
        /**
         * These run 0 to 13, unlike ML Kit's bit-flag values.
         */
        const val FORMAT_UNKNOWN = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 3
        const val FORMAT_CODABAR = 4
        const val FORMAT_DATA_MATRIX = 5
        const val FORMAT_EAN_13 = 6
        const val FORMAT_EAN_8 = 7
        const val FORMAT_ITF = 8
        const val FORMAT_QR_CODE = 9
        const val FORMAT_UPC_A = 10
        const val FORMAT_UPC_E = 11
        const val FORMAT_PDF417 = 12
        const val FORMAT_AZTEC = 13
    }
}
