/*
 * Formats of machine-readable-zone documents, each with a display label.
 */
package com.valmevia.dgost.android

enum class MrzDocumentFormat(val label: String) {
    TD1("ID card"),
    TD2("Travel document"),
    TD3("Passport"),
}
