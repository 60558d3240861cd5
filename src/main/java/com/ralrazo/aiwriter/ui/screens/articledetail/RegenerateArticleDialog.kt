package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.window.DialogProperties

/**
 * 重新生成整篇文章的弹窗：初值来自 [ArticleDetailViewModel.showRegenerate] 填好的 regenerate* 状态，
 * 提交走 [ArticleDetailViewModel.regenerate]。保留版本且已达 5 个版本时先确认覆盖最早的版本。
 * 固定文字取自 `RegenerateDialogSlots`。
 */
@Composable
fun RegenerateDialog(viewModel: ArticleDetailViewModel) {
    if (!viewModel.showRegenerateDialog) return
    val slots = RegenerateDialogSlots
    var draftTitle by remember { mutableStateOf(viewModel.regenerateDraftTitle) }
    var extraRule by remember { mutableStateOf(viewModel.regenerateExtraRule) }
    var keepVersion by remember { mutableStateOf(viewModel.regenerateKeepVersion) }
    var showVersionLimit by remember { mutableStateOf(false) }
    val submit = {
        viewModel.regenerate(
            content = viewModel.regenerateDraftPoints,
            extraRule = extraRule,
            styleTendency = viewModel.regenerateStyleTendency,
            generateContentScope = viewModel.regenerateContentScope,
            keepVersion = if (keepVersion) 1 else 0,
            draftTitle = draftTitle,
        )
    }
    AlertDialog(
        onDismissRequest = { if (!viewModel.isRegenerating) viewModel.dismissRegenerateDialog() },
        title = { Text(viewModel.article?.displayTitle().orEmpty()) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (viewModel.article?.done == -1) {
                    OutlinedTextField(
                        value = draftTitle,
                        onValueChange = { draftTitle = it },
                        placeholder = slots.TitlePlaceholder,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                OutlinedTextField(
                    value = viewModel.regenerateDraftPoints,
                    onValueChange = { viewModel.updateRegenerateDraftPoints(it) },
                    label = { Text("文章要点（建议填写）") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !viewModel.isRegenerating,
                    maxLines = 8,
                )
                OutlinedTextField(
                    value = extraRule,
                    onValueChange = { extraRule = it },
                    label = { Text("生成要求") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !viewModel.isRegenerating,
                    maxLines = 4,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = keepVersion, onCheckedChange = { keepVersion = it })
                    Text("保留旧版本")
                }
                if (viewModel.isRegenerating || viewModel.isExtractingPoints) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (keepVersion && viewModel.versionList.size >= 5) showVersionLimit = true else submit()
                },
                enabled = !viewModel.isRegenerating && !viewModel.isExtractingPoints,
            ) { Text("重新生成") }
        },
        dismissButton = {
            TextButton(
                onClick = { viewModel.dismissRegenerateDialog() },
                enabled = !viewModel.isRegenerating,
                content = slots.CancelLabel,
            )
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
    if (showVersionLimit) {
        AlertDialog(
            onDismissRequest = { showVersionLimit = false },
            title = slots.VersionLimitTitle,
            text = slots.VersionLimitText,
            confirmButton = {
                TextButton(onClick = { showVersionLimit = false; submit() }, content = slots.VersionLimitContinueLabel)
            },
            dismissButton = {
                TextButton(onClick = { showVersionLimit = false }, content = slots.VersionLimitCancelLabel)
            },
        )
    }
}
