package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.util.SettingsManager

internal val CONTEXT_BOX_PADDING = 8.dp
internal val DETAIL_CONTENT_HORIZONTAL_PADDING = 16.dp
internal val PARAGRAPH_TEXT_HORIZONTAL_PADDING = 4.dp

@Composable
fun ParagraphRegenerateDialog(viewModel: ArticleDetailViewModel) {
    // Returning before any remember call means all local state below leaves the composition while
    // the dialog is hidden, so every new show starts from the view model's current values and from
    // a collapsed, unconfirmed state.
    if (!viewModel.showParagraphRegenerateDialog) return

    var isExpanded by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    var extraRule by remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(viewModel.paragraphRegenerateExtraRule) }
    // Snapshot of the starting text; dismissAction compares against it to decide whether closing
    // needs a confirmation.
    val initialExtraRule = remember(viewModel.showParagraphRegenerateDialog) { viewModel.paragraphRegenerateExtraRule }
    // Not keyed, but still reset on each new show because the function returns before this line
    // while the dialog is hidden.
    var showDiscardConfirm by remember { mutableStateOf(false) }
    var styleTendency by remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(viewModel.paragraphRegenerateStyleTendency) }
    // Shared by both text fields so the border colour follows whichever field currently has focus.
    var isTextFocused by remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(false) }
    // Read once when the dialog enters composition; the close button below persists the dismissal
    // so later shows start with the hint hidden.
    var showInsertParagraphHint by remember { mutableStateOf(!SettingsManager.insertParagraphHintDismissed) }
    // Any mode other than "insert" is treated as regenerating an existing paragraph.
    val isInsertMode = viewModel.paragraphRegenerateMode == "insert"

    // Width left for paragraph text after the content and text paddings on both sides, in pixels
    val paragraphTextWidthPx = with(LocalDensity.current) {
        LocalView.current.width.toFloat() -
            (DETAIL_CONTENT_HORIZONTAL_PADDING.roundToPx() + PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx()) * 2
    }
    val dialogTitle = if (isInsertMode) "生成新段落" else "重新生成段落"

    // 关闭操作：有内容变更时弹确认框，否则直接关闭
    val dismissAction = {
        if (extraRule != initialExtraRule) {
            // Shows DiscardChangesConfirmDialog instead of closing; the regenerate dialog stays
            // visible underneath.
            showDiscardConfirm = true
        } else {
            viewModel.dismissParagraphRegenerateDialog()
        }
    }

    // Both branches edit the same extraRule, styleTendency and isTextFocused declared above, so
    // switching between the compact and full-screen dialog keeps the typed text.
    if (isExpanded) {
        // 全屏大输入框
        val density = LocalDensity.current
        val imeBottomDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        val navBottomDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        // Width fraction for the full-screen dialog: 1.2 below 600dp; otherwise, at 800dp, (800 -
        // 24) / min(760, 560) = 776 / 560 ≈ 1.39, and never below 1.0.
        val dialogWidthRatio = if (screenWidthDp < 600f) {
            1.2f
        } else {
            ((screenWidthDp - 24f) / minOf(screenWidthDp - 40f, 560f)).coerceAtLeast(1.0f)
        }
        // Back press in the full-screen dialog only collapses it back to the AlertDialog; it never
        // closes the whole regenerate flow or triggers the discard check.
        val expandedDismiss = remember { { isExpanded = false } }

        Dialog(
            onDismissRequest = expandedDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // The bottom padding uses whichever is taller, keyboard or navigation bar, plus 12dp,
            // so the buttons stay above both.
            Column(
                modifier = Modifier
                    .fillMaxWidth(fraction = dialogWidthRatio)
                    .fillMaxSize(0.95f)
                    .padding(
                        start = DETAIL_CONTENT_HORIZONTAL_PADDING,
                        end = DETAIL_CONTENT_HORIZONTAL_PADDING,
                        top = DETAIL_CONTENT_HORIZONTAL_PADDING,
                        bottom = (12.dp + maxOf(imeBottomDp, navBottomDp))
                    )
            ) {
                // Title row with collapse button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = dialogTitle,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The keyboard is hidden before collapsing so it does not stay open over the
                    // smaller dialog.
                    IconButton(
                        onClick = {
                            keyboardController?.hide()
                            isExpanded = false
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowUp,
                            contentDescription = "收起为小窗",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(
                        "收起",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable {
                            keyboardController?.hide()
                            isExpanded = false
                        }
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Description
                Text(
                    text = if (isInsertMode) "输入本次要求：" else "补充要求示例：多讲长春真人演绎",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Fixed gap between the description and the input, matching the compact dialog's
                // 8dp spacing.
                Spacer(modifier = Modifier.height(8.dp))

                // Full-screen input
                BasicTextField(
                    value = extraRule,
                    onValueChange = { extraRule = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .heightIn(min = 120.dp)
                        .onFocusChanged { state ->
                            isTextFocused = state.isFocused
                        },
                    textStyle = TextStyle(
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    ),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min)
                                .border(
                                    width = 1.dp,
                                    color = if (isTextFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .background(
                                    color = if (isTextFocused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surface,
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .padding(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The decoration box draws the border and background around the field;
                            // innerTextField must be called exactly once here or the text is not
                            // shown.
                            innerTextField()
                        }
                    }
                )

                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Submitting closes directly without the discard check; the button is disabled
                    // for empty or whitespace-only text.
                    OutlinedButton(
                        onClick = {
                            keyboardController?.hide()
                            if (isInsertMode) viewModel.submitInsertParagraph(extraRule, styleTendency) else viewModel.submitParagraphRegenerate(extraRule, styleTendency)
                            viewModel.dismissParagraphRegenerateDialog()
                        },
                        enabled = extraRule.isNotBlank(),
                        modifier = Modifier.weight(1f)
                    ) { Text("确定") }
                    // Cancel goes through dismissAction, so unsaved text asks for confirmation
                    // first.
                    OutlinedButton(
                        onClick = { dismissAction() },
                        modifier = Modifier.weight(1f)
                    ) { Text("取消") }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Only input that parses as an Int is kept; clearing the field, typing a lone "-"
                // or a number past Int range leaves the previous value, which is shown again.
                OutlinedTextField(
                    value = styleTendency.toString(),
                    onValueChange = { newVal ->
                        newVal.toIntOrNull()?.let { styleTendency = it }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("风格倾向") },
                    textStyle = TextStyle(fontSize = 15.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
    } else {
        // Normal AlertDialog
        AlertDialog(
            onDismissRequest = {
                if (viewModel.showParagraphRegenerateDialog) dismissAction()
            },
            modifier = Modifier.heightIn(min = if (isInsertMode) 300.dp else 420.dp),
            properties = DialogProperties(dismissOnClickOutside = false),
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = dialogTitle,
                        modifier = Modifier.weight(1f)
                    )
                    // Expand to full-screen dialog button
                    OutlinedButton(
                        onClick = {
                            keyboardController?.hide()
                            isExpanded = true
                        },
                        modifier = Modifier.size(height = 28.dp, width = 80.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "展开为全屏",
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            text = "展开",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                }
            },
            text = {
                Column {
                    // Same prompt text as the full-screen dialog, chosen by mode.
                    Text(if (isInsertMode) "输入本次要求：" else "补充要求示例：多讲长春真人演绎")
                    // The hint is shown only in insert mode and only until the user dismisses it.
                    if (isInsertMode && showInsertParagraphHint) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .background(
                                    color = MaterialTheme.colorScheme.primaryContainer,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Lightbulb,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "请在输入框内按回车将新段落写入当前行，实现插入chatGPT原句后一个新句子的功能",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.weight(1f)
                            )
                            // The local flag hides the hint immediately; the SettingsManager flag
                            // keeps it hidden the next time the dialog opens.
                            IconButton(
                                onClick = {
                                    showInsertParagraphHint = false
                                    SettingsManager.insertParagraphHintDismissed = true
                                },
                                modifier = Modifier.size(20.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "暂时关闭",
                                    modifier = Modifier.size(12.dp),
                                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Compact text field
                    BasicTextField(
                        value = extraRule,
                        onValueChange = { extraRule = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp)
                            .onFocusChanged { state ->
                                isTextFocused = state.isFocused
                            },
                        textStyle = TextStyle(
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurface
                        ),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(IntrinsicSize.Min)
                                    .border(
                                        width = 1.dp,
                                        color = if (isTextFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                        shape = RoundedCornerShape(10.dp)
                                    )
                                    .background(
                                        color = MaterialTheme.colorScheme.surface,
                                        shape = RoundedCornerShape(10.dp)
                                    )
                                    .padding(6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                innerTextField()
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = styleTendency.toString(),
                        onValueChange = { newVal ->
                            newVal.toIntOrNull()?.let { styleTendency = it }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("风格倾向") },
                        textStyle = TextStyle(fontSize = 15.sp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            },
            confirmButton = {
                OutlinedButton(
                    onClick = {
                        if (isInsertMode) viewModel.submitInsertParagraph(extraRule, styleTendency) else viewModel.submitParagraphRegenerate(extraRule, styleTendency)
                        viewModel.dismissParagraphRegenerateDialog()
                    },
                    enabled = extraRule.isNotBlank()
                ) { Text("确定") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { dismissAction() },
                    enabled = viewModel.showParagraphRegenerateDialog
                ) { Text("取消") }
            }
        )
    }

    // 放弃更改确认弹窗
    DiscardChangesConfirmDialog(
        visible = showDiscardConfirm,
        onConfirm = remember(viewModel) {
            {
                // Clear the confirmation flag before hiding so the confirmation does not reappear
                // on the next show.
                showDiscardConfirm = false
                viewModel.dismissParagraphRegenerateDialog()
            }
        },
        onDismiss = remember { { showDiscardConfirm = false } },
    )
}
