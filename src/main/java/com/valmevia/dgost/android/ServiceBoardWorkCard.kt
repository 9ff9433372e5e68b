package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

internal class ServiceBoardWorkCard(
    private val row: ServiceWorkSummary,
) {
    @Composable
    fun Content() {
        // Passing false draws the card in its inactive state.
        ServiceWorkCard(row, false)
    }
}
