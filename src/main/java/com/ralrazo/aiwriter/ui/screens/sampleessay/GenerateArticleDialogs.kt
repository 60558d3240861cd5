package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.ui.components.QuotaExhaustedDialog
import com.ralrazo.aiwriter.ui.components.isQuotaExhaustedMessage
import com.ralrazo.aiwriter.ui.screens.material.MaterialPickerDialog
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import kotlin.math.min

// Shows the article generation dialog, the generation error toast, the discard
// prompt, the material picker and the quota dialog.
@Composable
internal fun GenerateArticleDialogs(
    viewModel: SampleEssayViewModel,
    onDismiss: () -> Unit = {},
) {
    // The picker and quota flags live outside the generate dialog branch, so they survive that
    // dialog closing.
    var showTopicMaterialsPicker by remember { mutableStateOf(false) }
    var showQuotaExhaustedDialog by remember { mutableStateOf(false) }
    var generateDialogHeightDp by remember { mutableStateOf(0f) }
    val context = LocalContext.current
    val density = LocalDensity.current

    // Quota errors open the quota dialog; other errors are shown as a toast.
    LaunchedEffect(viewModel.generateError) {
        // A null error means there is nothing to report.
        val msg = viewModel.generateError ?: return@LaunchedEffect
        if (isQuotaExhaustedMessage(msg)) {
            showQuotaExhaustedDialog = true
        } else {
            ToastHelper.show(context, msg)
        }
        // Clearing resets the effect key to null, so the next error runs this effect again even if
        // its text repeats the previous one.
        viewModel.clearGenerateError()
    }

    if (viewModel.showGenerateDialog) {
        // These states are remembered inside the showGenerateDialog branch, so they reset from
        // settings each time the dialog opens. A setting of exactly 1 starts it maximized.
        var dialogMaximized by remember { mutableStateOf(SettingsManager.defaultArticleDialogMaximized == 1) }
        var showVoiceInputHint by remember { mutableStateOf(!SettingsManager.voiceInputHintDismissed) }
        var showDiscardConfirmDialog by remember { mutableStateOf(false) }

        // Reset the measured height once maximized so the picker won't use a stale height
        LaunchedEffect(dialogMaximized) {
            if (dialogMaximized) generateDialogHeightDp = 0f
        }

        val keyboardController = LocalSoftwareKeyboardController.current
        // Input that is empty or whitespace-only closes at once. Any other text asks before it is
        // discarded.
        val onDismissRequest = {
            if (viewModel.generateInputText.isBlank()) {
                viewModel.dismissGenerateDialog()
            } else {
                showDiscardConfirmDialog = true
            }
        }

        if (dialogMaximized) {
            // Insets are read here in the caller's density and passed in as dp values.
            val imeBottomDp = with(density) { WindowInsets.ime.getBottom(this).toDp() }
            val navBottomDp = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
            // Width fraction of the maximized dialog, derived from the screen width
            val screenWidthDp = LocalConfiguration.current.screenWidthDp
            // At least 1. For example, a 390dp-wide screen gets 1.2; an 800dp screen gets (800 -
            // 24) / min(760, 560) = 776 / 560, about 1.39; a 600dp screen gets 576 / 560, about
            // 1.03.
            val newDialogWidthFraction = if (screenWidthDp < 600) 1.2f else ((screenWidthDp - 24f) / min(screenWidthDp - 40f, 560f)).coerceAtLeast(1f)

            // Back or dismiss here only leaves the maximized form. Closing the generate dialog
            // itself goes through onDismissRequest, which the content receives.
            Dialog(
                onDismissRequest = { dialogMaximized = false },
                properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
            ) {
                GenerateArticleDialogContent(
                    imeBottomDp = imeBottomDp,
                    navBottomDp = navBottomDp,
                    newDialogWidthFraction = newDialogWidthFraction,
                    keyboardController = keyboardController,
                    dialogMaximized = dialogMaximized,
                    onDialogMaximizedChange = { dialogMaximized = it },
                    showVoiceInputHint = showVoiceInputHint,
                    onShowVoiceInputHintChange = { showVoiceInputHint = it },
                    viewModel = viewModel,
                    onShowPicker = { showTopicMaterialsPicker = true },
                    onDismissRequest = onDismissRequest
                )
            }
        } else {
            AlertDialog(
                onDismissRequest = onDismissRequest,
                modifier = Modifier
                    .heightIn(min = 550.dp)
                    .onGloballyPositioned { coords ->
                        val heightPx = coords.size.height.toFloat()
                        val dp = with(density) { heightPx.toDp().value }
                        // Zero-height measurements are ignored, so the picker keeps the last
                        // positive height. That value stays 0 only until the first layout, or
                        // after the dialog is maximized.
                        if (dp > 0f) generateDialogHeightDp = dp
                    },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(viewModel.profileTitle + " - 新建文章", modifier = Modifier.weight(1f))
                        IconButton(
                            onClick = {
                                keyboardController?.hide()
                                dialogMaximized = !dialogMaximized
                            },
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                imageVector = if (dialogMaximized) Icons.Filled.QuestionMark else Icons.Filled.Fullscreen,
                                contentDescription = if (dialogMaximized) "还原弹窗" else "最大化弹窗",
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                text = {
                    Column {
                        GenerateArticleDialogText(
                            viewModel = viewModel,
                            showVoiceInputHint = showVoiceInputHint,
                            onShowVoiceInputHintChange = { showVoiceInputHint = it },
                            onShowPicker = { showTopicMaterialsPicker = true }
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { viewModel.confirmGenerate() },
                        enabled = viewModel.generateInputText.isNotBlank() && viewModel.selectedPrompts.any { it.isActive }
                    ) {
                        Text("┖ 生成")
                    }
                },
                dismissButton = { Button(onClick = onDismissRequest) { Text("取消") } },
                properties = DialogProperties(dismissOnClickOutside = false)
            )
        }

        // This covers both the maximized and the normal form, since both use the same
        // onDismissRequest. Confirming closes the generate dialog and drops the input through the
        // view model.
        DiscardChangesConfirmDialog(
            show = showDiscardConfirmDialog,
            onConfirm = {
                showDiscardConfirmDialog = false
                viewModel.dismissGenerateDialog()
            },
            onCancel = { showDiscardConfirmDialog = false }
        )
    }

    // This sits outside the showGenerateDialog branch, so its visibility does not depend on which
    // form of the generate dialog is shown. It receives the last measured height of the
    // non-maximized dialog, or 0.
    MaterialPickerDialog(
        show = showTopicMaterialsPicker,
        profileId = viewModel.profileId,
        dialogHeightDp = generateDialogHeightDp,
        paperContentTopAvailableHeightDp = 0f,
        paperEssays = null,
        showEssayToggle = false,
        onDismiss = { showTopicMaterialsPicker = false },
        onConfirm = { viewModel.confirmTopicMaterials() }
    )

    if (showQuotaExhaustedDialog) {
        // Confirm also calls the caller's onDismiss. Dismiss only hides this dialog.
        QuotaExhaustedDialog(
            onConfirm = {
                showQuotaExhaustedDialog = false
                onDismiss()
            },
            onDismiss = { showQuotaExhaustedDialog = false }
        )
    }
}

/**
 * Body of the generate dialog: the input field, the voice input hint,
 * the material picker button and the topic material option.
 */
@Composable
private fun ColumnScope.GenerateArticleDialogText(
    viewModel: SampleEssayViewModel,
    showVoiceInputHint: Boolean,
    onShowVoiceInputHintChange: (Boolean) -> Unit,
    onShowPicker: () -> Unit,
) {
    Text("粗略描述一下你想写的内容，或提供事实、观点及灵感。系统将参考所选范文风格进行创作。")
    OutlinedTextField(
        value = viewModel.generateInputText,
        onValueChange = { viewModel.updateGenerateInputText(it) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).padding(top = 8.dp),
        shape = RoundedCornerShape(16.dp),
        placeholder = { Text("输入主题、素材或灵感…") },
        maxLines = 8
    )
    if (showVoiceInputHint) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "提示：长按键盘空格键可语音输入哦～",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.weight(1f)
            )
            // The dismissal is saved to settings, so later openings start with the hint hidden. It
            // is also hidden now through the callback.
            TextButton(
                onClick = {
                    onShowVoiceInputHintChange(false)
                    SettingsManager.voiceInputHintDismissed = true
                },
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
            ) {
                Text(
                    "不再提示",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
    OutlinedButton(
        onClick = onShowPicker,
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
    ) { Text("选择素材") }
    // Topic materials are off by default and are toggled only through the view model.
    MaterialCheckboxRow(
        label = "主题素材",
        checked = viewModel.includeTopicMaterials,
        onCheckedChange = { viewModel.setIncludeTopicMaterials(it) },
        detailDescription = "主题素材说明：主题素材是指与当前主题相关的独立文档，可能包含事实依据、示例或参考片段，不述及范文。",
        modifier = Modifier.padding(top = 12.dp)
    )
    Text(
        "选择并勾选需要附加到提示中的主题素材（独立于任何范文）。默认不勾选，可根据需要启用。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp, start = 8.dp, end = 8.dp)
    )
    Text(
        "本功能基于 AI 生成，结果仅供参考，请在创作过程中审慎核实与编辑。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier.padding(top = 16.dp)
    )
}
