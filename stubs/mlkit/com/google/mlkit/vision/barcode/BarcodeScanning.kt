// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: hands out the ZXing-backed
// BarcodeScanner stand-in (the real scanner decodes in native code the JVM cannot load).
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}
