/*
 * Builds an alert dialog that cannot be dismissed. Its two buttons hand the decision to the
 * caller's onAccept and onDecline. Two link buttons pass the dialog's context and a link constant
 * to AgreementLinks.open.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.util.AgreementLinks

/**
 * 首次使用时的用户协议与隐私政策弹窗。同意后才能进入主界面，不同意则退出。
 * 协议链接通过 AgreementLinks.open 在浏览器中打开。
 */
@Composable
fun AgreementDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Captured by the link buttons' click lambdas, which need a Context to call
    // AgreementLinks.open.
    val context = LocalContext.current
    AlertDialog(
        // Only the buttons close it: a tap outside or back does nothing.
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("用户协议与隐私政策") },
        text = {
            Column {
                Text("欢迎使用！请阅读并同意《用户协议》和《隐私政策》后开始使用。")
                Row {
                    // Opening a link leaves the dialog on screen, since neither link button calls
                    // onAccept or onDecline.
                    TextButton(onClick = { AgreementLinks.open(context, AgreementLinks.USER_AGREEMENT) }) {
                        Text("《用户协议》")
                    }
                    TextButton(onClick = { AgreementLinks.open(context, AgreementLinks.PRIVACY_POLICY) }) {
                        Text("《隐私政策》")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onAccept) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("不同意") } },
    )
}
