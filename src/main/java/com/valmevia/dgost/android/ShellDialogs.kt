package com.valmevia.dgost.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CompanyPickerDialog(
    companyWorkspace: CompanyWorkspaceSnapshot?,
    isSwitchingCompany: Boolean,
    onSelect: (CompanyWorkspace) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Switch company") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (companyWorkspace == null) {
                    Text("No companies are loaded yet. Sign in to Stay, then try again.")
                }
                companyWorkspace?.workspaces?.forEach { workspace ->
                    // The current company is marked and cannot be picked again.
                    val current = workspace.id == companyWorkspace.current.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !current && !isSwitchingCompany) { onSelect(workspace) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        RadioButton(selected = current, onClick = null)
                        Text(
                            text = workspace.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        if (current) {
                            Text(
                                text = "Current",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
                if (isSwitchingCompany) {
                    Text(
                        text = "Switching company…",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}

@Composable
internal fun UpdateDialog(
    update: AppUpdateInfo,
    status: String,
    isDownloading: Boolean,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("dGost ${update.versionName} (${update.versionCode}) is available. The download is checked against its SHA-256 checksum before Android's installer opens.")
                Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = {
            TextButton(onClick = onInstall, enabled = !isDownloading) {
                Text(if (isDownloading) "Downloading…" else "Download and install")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Later") }
        },
    )
}

@Composable
fun DebugCommentDialog(
    comment: String,
    onCommentChange: (String) -> Unit,
    isSending: Boolean,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        title = { Text("Send debug report") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("The screenshot is ready. Describe what went wrong, or send it without a comment.")
                OutlinedTextField(
                    value = comment,
                    onValueChange = onCommentChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Comment") },
                    minLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onSend, enabled = !isSending) { Text("Send") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSending) { Text("Discard") }
        },
    )
}
