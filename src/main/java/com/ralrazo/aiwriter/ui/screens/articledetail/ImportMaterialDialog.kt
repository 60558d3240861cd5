/*
 * Shows a dialog for importing material from the current article. The title and text are prefilled
 * from the article and then edited in local state. The confirm button hands both strings to the
 * view model's submitImportMaterial. The view model controls whether the dialog is shown, the
 * in-progress flag that disables the inputs and buttons and shows a spinner, and the error text
 * shown under the fields.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.AppConstants

@Composable
fun ImportMaterialDialog(model: ArticleDetailViewModel) {
    // Returning early while the flag is false means nothing is composed, so the remembered title
    // and content are dropped and are seeded again from the article the next time the dialog
    // opens.
    val show = model.showImportMaterialDialog
    if (!show) return

    // Even when the show flag is true, no dialog appears until the view model has an article.
    val article = model.article ?: return

    // A blank title falls back to draftTitle. For example, title "  " with draftTitle "Draft"
    // gives "Draft", which is then cut to MAX_TITLE_LENGTH.
    val defaultTitle = article.title.ifBlank { article.draftTitle }
        .take(AppConstants.MAX_TITLE_LENGTH)
    // Whitespace-only content becomes empty. Longer content is cut to the first 5000 characters,
    // the same number given as maxChars below. For example, 6000 characters prefill as 5000.
    val defaultContent = article.content.ifBlank { "" }.take(5000)

    // remember has no keys, so these defaults are read only when the dialog first appears. Later
    // changes to the article do not overwrite what the user has typed.
    var title by remember { mutableStateOf(defaultTitle) }
    var content by remember { mutableStateOf(defaultContent) }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = { model.dismissImportMaterialDialog() },
        title = { Text("导入文章资料") },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 432.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Typed or pasted titles are truncated here, while the counter's denominator is
                // the fixed text 80.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(AppConstants.MAX_TITLE_LENGTH) },
                    label = { Text("标题") },
                    supportingText = { Text("${title.length}/80") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.isImportingMaterial,
                    colors = dialogTextFieldColors()
                )

                Spacer(Modifier.height(4.dp))

                // This lambda stores whatever the field reports. Any length limit rests with the
                // maxChars passed to FullscreenableTextField.
                FullscreenableTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = "资料内容（必填）",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(284.dp),
                    enabled = !model.isImportingMaterial,
                    maxChars = 5000,
                    maxLines = 13,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    supportingText = { Text("${content.length}/5000") },
                    colors = dialogTextFieldColors()
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "说明: 导入后可在【设置】的「资料夹管理」中查看",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                    modifier = Modifier.padding(start = 4.dp)
                )

                // The error line only takes space when the view model holds a non-null message.
                model.importMaterialError?.let { error ->
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = { model.dismissImportMaterialDialog() },
                enabled = !model.isImportingMaterial,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                Text("取消")
            }
        },
        confirmButton = {
            TextButton(
                onClick = { model.submitImportMaterial(title, content) },
                enabled = !model.isImportingMaterial && content.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                // While importing, a small spinner sits before the label inside the same button,
                // and that button stays disabled.
                if (model.isImportingMaterial) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text("确定")
            }
        },
        properties = DialogProperties(
            dismissOnClickOutside = false
        )
    )
}
