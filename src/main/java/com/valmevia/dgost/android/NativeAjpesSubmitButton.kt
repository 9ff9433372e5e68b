/*
 * Draws the full-width submit button. A tap only sets confirm to true and starts no submission
 * itself.
 */
package com.valmevia.dgost.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.NativeAjpesSubmitButton(
    submitting: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = { confirm.value = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
        enabled = !submitting.value,
        shape = RoundedCornerShape(16.dp),
        content = content,
    )
}
