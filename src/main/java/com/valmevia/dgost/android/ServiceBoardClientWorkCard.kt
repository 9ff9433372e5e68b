package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

internal class ServiceBoardClientWorkCard(
    private val row: ServiceWorkSummary,
) {
    @Composable
    fun Content() {
        // Passing true shows the client above the work.
        ServiceWorkCard(row, true)
    }
}
