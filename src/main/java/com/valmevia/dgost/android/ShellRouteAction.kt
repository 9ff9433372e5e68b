package com.valmevia.dgost.android

/**
 * Shell routes that leave the native screens for a Stay page, with the label their buttons show.
 */
internal enum class ShellRouteAction(val label: String) {
    OpenServicePortal("Open service operations"),
}
