/*
 * isQuotaExhaustedMessage is a plain substring test for 额度 anywhere in the message, so any error
 * text that mentions it counts, whatever else it says.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** 生成接口返回的错误信息是否表示额度已用完 */
fun isQuotaExhaustedMessage(message: String): Boolean = message.contains("额度")

/**
 * 额度用完弹窗：onConfirm 为「升级会员」，onDismiss 只关闭弹窗。
 */
@Composable
fun QuotaExhaustedDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing Back calls onDismiss, the same as the cancel button. Both
    // buttons use a tighter 12 by 3 dp padding.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("生成额度已用完") },
        text = { Text("当前生成额度已用完，升级会员可解锁更多生成额度。") },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
            ) { Text("升级会员") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
            ) { Text("取消") }
        }
    )
}
