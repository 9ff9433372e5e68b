/*
 * Three width classes, ordered from narrow to wide screens.
 */
package com.valmevia.dgost.android

internal enum class AppWindowSize { Compact, Medium, Expanded }
