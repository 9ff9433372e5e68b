package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

internal class ServiceBoardWorkCardActive(
    private val row: ServiceWorkSummary,
) {
    @Composable
    fun Content() {
        // Passing true draws the card in its active state.
        ServiceWorkCard(row, true)
    }
}
