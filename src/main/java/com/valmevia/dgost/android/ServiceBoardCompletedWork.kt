/*
 * Shows a large title naming the date range of the completed-work report held in a tasks snapshot.
 */
package com.valmevia.dgost.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ServiceBoardCompletedWork(private val snapshot: ServiceTasksSnapshot) {
    @Composable
    fun Content() {
        // orEmpty turns a missing bound into empty text, so the label and dash still show.
        Text(
            text = "Completed work · ${snapshot.reportFrom.orEmpty()} – ${snapshot.reportTo.orEmpty()}",
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
