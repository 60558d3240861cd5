/*
 * Shows a modal dialog for renaming an article. The caller owns the title text and the loading
 * flag, and this composable only reports edits, confirm and cancel through callbacks. Cancelling
 * compares the current input with the title captured when the dialog first composed. If the title
 * changed, a nested discard-confirmation dialog opens instead of closing. Line breaks are stripped
 * from edits before they reach the caller, so the title stays on one line.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

@Composable
fun RenameArticleDialog(
    titleInput: String,
    isLoading: Boolean,
    onTitleChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Unkeyed remember keeps the first titleInput across recompositions, giving the baseline for
    // spotting edits: opened with "Draft" and edited to "Draft 2", cancel asks before discarding.
    val initialTitle = remember { titleInput }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Ask before discarding an edited title
    val onCancel = remember(titleInput, onDismiss) {
        {
            // The titleInput key rebuilds this lambda on every edit, so the comparison uses the
            // latest text rather than the value from the first composition.
            if (titleInput != initialTitle) {
                showDiscardConfirm = true
            } else {
                onDismiss()
            }
        }
    }
    val onDiscardConfirm = remember(onDismiss) {
        {
            // The nested dialog's flag is cleared before dismissing so it does not reopen while
            // this composable stays composed.
            showDiscardConfirm = false
            onDismiss()
        }
    }
    val onDiscardCancel = remember {
        { showDiscardConfirm = false }
    }

    // Since dismissOnClickOutside is false, onDismissRequest comes from back presses and goes
    // through the same edit check as the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !isLoading && titleInput.isNotBlank()
            ) {
                // While loading, a small spinner sits before the label and the button stays
                // disabled.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                enabled = !isLoading
            ) {
                Text("取消")
            }
        },
        title = { Text("重命名文章") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val colors = dialogTextFieldColors()

                // Both \n and \r are removed, so pasted multi-line text joins into one line, and
                // maxLines 3 only lets a long title wrap.
                OutlinedTextField(
                    value = titleInput,
                    onValueChange = { newValue ->
                        onTitleChange(newValue.replace("\n", "").replace("\r", ""))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    maxLines = 3,
                    minLines = 1,
                    supportingText = { Text("${titleInput.length}/80") },
                    colors = colors
                )

                Spacer(Modifier.height(2.dp))
                Text(
                    text = "说明: 修改后，新标题将应用到文章全部版本",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )

    // It is always composed, and its visibility follows showDiscardConfirm.
    DiscardChangesConfirmDialog(
        visible = showDiscardConfirm,
        onConfirm = onDiscardConfirm,
        onDismiss = onDiscardCancel
    )
}
