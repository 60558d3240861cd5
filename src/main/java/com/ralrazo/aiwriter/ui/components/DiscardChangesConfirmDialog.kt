/*
 * Shows a Material3 alert asking whether to discard unsaved changes, or draws nothing while
 * visible is false. The dialog does not hide itself: the caller must set visible to false inside
 * onConfirm or onDismiss.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 「放弃更改？」确认弹窗，Material3 原生 AlertDialog，按钮内边距紧凑。
 */
@Composable
fun DiscardChangesConfirmDialog(
    visible: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early removes the dialog from composition entirely instead of hiding it.
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("放弃更改？", fontWeight = FontWeight.Normal)
        },
        text = {
            Text("未保存的修改将丢失。")
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
            ) { Text("放弃") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
            ) { Text("取消") }
        }
    )
}
