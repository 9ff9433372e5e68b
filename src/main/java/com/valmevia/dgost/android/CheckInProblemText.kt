/*
 * Shows a check-in problem message as body-medium text in the theme's error color; the string is
 * displayed exactly as given, and an empty string still emits an empty Text.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CheckInProblemText(private val problem: String) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = problem,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
