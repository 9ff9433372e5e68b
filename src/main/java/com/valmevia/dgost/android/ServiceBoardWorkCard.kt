package com.valmevia.dgost.android

import androidx.compose.runtime.Composable

internal class ServiceBoardWorkCard(
    private val row: ServiceWorkSummary,
) {
    @Composable
    fun Content() {
        // Passing false leaves the client out.
        ServiceWorkCard(row, false)
    }
}
