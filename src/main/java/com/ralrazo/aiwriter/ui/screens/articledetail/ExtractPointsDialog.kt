/*
 * Shows a modal dialog, driven by ArticleDetailViewModel state, where the user picks one of two
 * extraction modes, runs point extraction, edits the resulting points and can generate an article
 * from them. Every control reads view model properties and sends changes back through its update
 * and action methods, so the only state kept here is the flag for the discard prompt. While
 * isExtractingPoints is true, the mode options, text field and all three buttons are disabled and
 * dismissal is ignored. A close request with unsaved edits goes through
 * DiscardChangesConfirmDialog, which closes the dialog only after the user confirms.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.AiGeneratedFooterNote
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.TimeUtils

@Composable
fun ExtractPointsDialog(viewModel: ArticleDetailViewModel) {
    // Returning early drops the remembered state below from composition, so discardConfirmState
    // starts as false each time the dialog is shown again.
    if (!viewModel.showExtractPointsDialog) return
    val discardConfirmState = remember { mutableStateOf(false) }
    // Ignored while extracting; unsaved edits ask for confirmation before closing
    val onDismiss = remember(viewModel) { { if (!viewModel.isExtractingPoints) { if (viewModel.extractPointsDialogDirty) discardConfirmState.value = true else viewModel.dismissExtractPointsDialog() } } }
    // Outside taps are turned off by the properties at the end, so onDismiss is reached through
    // the back button or the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = onDismiss,
                        enabled = !viewModel.isExtractingPoints,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) { Text("取消") }
                    // Needs non-blank points, so text of only spaces keeps this disabled.
                    TextButton(
                        onClick = { viewModel.generateArticleFromExtractedPoints() },
                        enabled = !viewModel.isExtractingPoints && viewModel.extractPointsDialogText.isNotBlank(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) { Text("生成文章") }
                    // The same button runs the first extraction and every later one; only its
                    // label changes, based on extractPointsDialogHasPoints.
                    TextButton(
                        onClick = { viewModel.submitExtractPoints() },
                        enabled = !viewModel.isExtractingPoints,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) {
                        // During extraction a small spinner and progress text replace the label,
                        // and the button stays disabled.
                        if (viewModel.isExtractingPoints) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("提取中...")
                        } else Text(if (viewModel.extractPointsDialogHasPoints) "再次提取" else "提取要点")
                    }
                }
                if (viewModel.extractPointsDialogHasPoints) AiGeneratedFooterNote()
            }
        },
        title = { Text("提取要点") },
        text = {
            Column {
                Column(modifier = Modifier.selectableGroup()) {
                    // Type 0 and type 1 map to these two options; each click lambda is remembered
                    // per view model so the option gets the same instance across recompositions.
                    ExtractTypeOption("顺序提取要点", "忠于原文叙述框架", viewModel.extractPointsDialogType == 0, !viewModel.isExtractingPoints, remember(viewModel) { { viewModel.updateExtractPointsDialogType(0) } })
                    ExtractTypeOption("重组顺序提取要点", "尝试新的叙述框架", viewModel.extractPointsDialogType == 1, !viewModel.isExtractingPoints, remember(viewModel) { { viewModel.updateExtractPointsDialogType(1) } })
                }
                Spacer(Modifier.height(10.dp))
                // The extraction time is shown only when points exist and the timestamp is
                // positive, so a value of 0 shows no time.
                if (viewModel.extractPointsDialogHasPoints && viewModel.extractPointsDialogExtractedAt > 0) {
                    Text(
                        text = "提取时间：${TimeUtils.formatDateTime(viewModel.extractPointsDialogExtractedAt)}",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // The counter below the field shows the current length against 1000, for example
                // 250 characters show as 250/1000.
                FullscreenableTextField(
                    value = viewModel.extractPointsDialogText,
                    onValueChange = remember(viewModel) { { viewModel.updateExtractPointsDialogText(it) } },
                    label = "要点",
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    maxLines = 12,
                    maxChars = 1000,
                    enabled = !viewModel.isExtractingPoints,
                    supportingText = { Text("${viewModel.extractPointsDialogText.length}/1000") },
                    textStyle = MaterialTheme.typography.bodyMedium,
                    colors = dialogTextFieldColors()
                )
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )
    // Confirming clears the local flag and then closes the points dialog; cancelling only clears
    // the flag and leaves the edits in place.
    DiscardChangesConfirmDialog(
        visible = discardConfirmState.value,
        onConfirm = remember(viewModel) { { discardConfirmState.value = false; viewModel.dismissExtractPointsDialog() } },
        onDismiss = remember { { discardConfirmState.value = false } }
    )
}

/** 提取类型单选项：标题 + 说明。 */
@Composable
private fun ExtractTypeOption(
    title: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The whole row is the click target and carries the radio button role, so the row reports one
    // radio option to accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null because the enclosing row already handles selection; a second handler
        // would make the button a separate click target.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
