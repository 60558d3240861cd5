/*
 * Shows the dialog that rewrites one paragraph of an article or inserts a new one, in a compact
 * AlertDialog or a near full-screen Dialog. ParagraphRegenerateDialog reads the view model's flags
 * and texts and keeps the instruction, style tendency, hint and input-size states. It hands these
 * states to both layouts, so switching layouts keeps what was typed. Both layouts render
 * ParagraphRegenerateDialogBody, which stacks a ParagraphContextBox with the surrounding
 * paragraphs above the style tendency and instruction inputs. Measured heights flow back from
 * onSizeChanged and LaunchedEffect into remembered states, and the next recomposition uses them to
 * size the context box. The confirm button sends the trimmed instruction and tendency to the view
 * model.
 */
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
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyColumn
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import kotlinx.coroutines.flow.first
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.material3.Surface

/**
 * Used both as the padding of the context box and as the vertical content padding of its list, so
 * the box's full height is the list content plus two of these.
 */
internal val CONTEXT_BOX_PADDING = 8.dp
internal val DETAIL_CONTENT_HORIZONTAL_PADDING = 16.dp
/**
 * Inner horizontal padding of each paragraph card in the context box.
 */
internal val PARAGRAPH_TEXT_HORIZONTAL_PADDING = 4.dp

/** Lowest height of the "新段落" slot card in the context box. */
private val PARAGRAPH_SLOT_MIN_HEIGHT = 40.dp

/** Lines shown for each paragraph other than the current one while the tail filler is active. */
private const val CURRENT_FIXED_LINES = 3

/**
 * Entry point of the dialog. It picks the compact or full-screen layout from isExpanded, routes
 * every close request through dismissAction, and keeps the discard-confirm dialog outside both
 * layouts so it can show over either one.
 */
@Composable
fun ParagraphRegenerateDialog(viewModel: ArticleDetailViewModel) {
    // Returning early drops the remembered states below while the dialog is hidden, so each
    // opening starts collapsed and reads fresh values from the view model.
    if (!viewModel.showParagraphRegenerateDialog) return

    val isExpandedState = remember { mutableStateOf(false) }
    var isExpanded by isExpandedState
    val keyboardController = LocalSoftwareKeyboardController.current
    // The key is the visibility flag, and it is always true past the early return, so the value is
    // taken from the view model once per opening of the dialog.
    val extraRuleState = remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(viewModel.paragraphRegenerateExtraRule) }
    var extraRule by extraRuleState
    // Baseline for dismissAction: closing asks for confirmation only when the instruction text
    // differs from this.
    val initialExtraRule = remember(viewModel.showParagraphRegenerateDialog) { viewModel.paragraphRegenerateExtraRule }
    var showDiscardConfirm by remember { mutableStateOf(false) }
    val styleTendencyState = remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(viewModel.paragraphRegenerateStyleTendency) }
    var styleTendency by styleTendencyState
    // Shared by the compact and the full-screen body, so the input keeps its expanded height.
    val isInputExpanded = remember(viewModel.showParagraphRegenerateDialog) { mutableStateOf(false) }
    // The insert hint starts visible unless it was dismissed earlier through SettingsManager.
    val insertHintState = remember { mutableStateOf(!SettingsManager.insertParagraphHintDismissed) }
    var showInsertParagraphHint by insertHintState
    // Mode is a plain string from the view model; any value other than "insert" is treated as
    // regenerating the current paragraph.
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
            // Only a changed instruction asks for confirmation; a changed style tendency alone
            // closes the dialog at once.
            showDiscardConfirm = true
        } else {
            viewModel.dismissParagraphRegenerateDialog()
        }
    }

    // While expanded, a back press only collapses to the compact layout; in the compact layout the
    // back press goes through dismissAction, and only while the view model still reports the
    // dialog as shown.
    if (isExpanded) {
        // 全屏大输入框
        val density = LocalDensity.current
        // Keyboard and navigation bar heights become bottom padding inside the full-screen
        // content, so the buttons stay above the keyboard.
        val imeBottomDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        val navBottomDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }

        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        // Below 600 dp the ratio is fixed at 1.2. For wider screens, 800 dp gives (800 - 24) /
        // min(760, 560) = 776 / 560 ≈ 1.39, and 600 dp gives 576 / 560 ≈ 1.03. The ratio is never
        // below 1.0.
        val dialogWidthRatio = if (screenWidthDp < 600f) {
            1.2f
        } else {
            ((screenWidthDp - 24f) / minOf(screenWidthDp - 40f, 560f)).coerceAtLeast(1.0f)
        }
        // Remembered so the Dialog gets the same lambda on every recomposition.
        val expandedDismiss = remember { { isExpanded = false } }

        // Clicking outside does not close the full-screen dialog, and the platform default width
        // is turned off so the width fraction sets the Surface width.
        Dialog(
            onDismissRequest = expandedDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // Full-screen body: title with collapse control, context box, style tendency and input,
            // then the cancel / generate buttons.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(fraction = dialogWidthRatio)
                    .fillMaxSize(0.95f),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = LocalAppColors.current.dialogBg,
            ) {
                // Arguments are passed by position. PARAGRAPH_SLOT_MIN_HEIGHT becomes
                // bodyHeightDp, isInsertMode becomes smartEnabled, styleTendencyState becomes
                // countText, insertHintState becomes showSmartHint, and isInputExpanded becomes
                // useVoice.
                ParagraphRegenerateDialogContent(
                    viewModel,
                    PARAGRAPH_SLOT_MIN_HEIGHT,
                    imeBottomDp,
                    navBottomDp,
                    dialogWidthRatio,
                    keyboardController,
                    isExpandedState,
                    dismissAction,
                    dialogTitle,
                    extraRuleState,
                    isInsertMode,
                    styleTendencyState,
                    insertHintState,
                    isInputExpanded,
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
                    // The title takes the remaining width, so the expand button sits at the right
                    // edge.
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
                        // The expand button hides the keyboard before switching layout, so the
                        // keyboard is not left open over the full-screen dialog.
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
                    Text(if (isInsertMode) "输入本次要求：" else "补充要求示例：多讲长春真人演绎")
                    // The insert hint appears only in insert mode and only until it is closed.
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
                            // Closing the hint hides it now and stores the dismissal in
                            // SettingsManager, so later openings start with it hidden.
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
                    // In compact mode availableHeightPx stays 0, so the context box keeps its
                    // fixed viewport. Edits that would make the instruction longer than 1000
                    // characters are dropped; for example, pasting into 990 characters of text so
                    // that it reaches 1005 leaves the text unchanged.
                    ParagraphRegenerateDialogBody(
                        viewModel,
                        false,
                        isInsertMode,
                        PARAGRAPH_SLOT_MIN_HEIGHT,
                        instruction = extraRule,
                        onInstructionChange = { text ->
                            if (text.length <= 1000) extraRule = text
                        },
                        styleTendency = styleTendency,
                        onStyleTendencyChange = { tendency ->
                            styleTendency = tendency
                        },
                        isInputExpanded = isInputExpanded.value,
                        onInputExpandedChange = { expanded ->
                            isInputExpanded.value = expanded
                        }
                    )
                }
            },
            confirmButton = {
                ParagraphRegenerateDialogConfirmButton(viewModel, extraRule, styleTendency)
            },
            dismissButton = {
                ParagraphRegenerateDialogDismissButton(viewModel) { dismissAction() }
            }
        )
    }

    // 放弃更改确认弹窗
    DiscardChangesConfirmDialog(
        visible = showDiscardConfirm,
        onConfirm = remember(viewModel) {
            {
                // Hides the confirmation first, then closes the regenerate dialog through the view
                // model.
                showDiscardConfirm = false
                viewModel.dismissParagraphRegenerateDialog()
            }
        },
        onDismiss = remember { { showDiscardConfirm = false } },
    )
}


// Content of the regenerate dialog: the title row with its close control, the animated
// spacing, the body with its hint bar, and the row of dismiss and confirm buttons.
@Composable
private fun ParagraphRegenerateDialogContent(
    model: ArticleDetailViewModel,
    bodyHeightDp: Dp,
    keyboardInset: Dp,
    bottomInset: Dp,
    scale: Float,
    keyboardController: SoftwareKeyboardController?,
    dialogVisible: MutableState<Boolean>,
    onDismiss: () -> Unit,
    title: String,
    input: MutableState<String>,
    smartEnabled: Boolean,
    countText: MutableState<Int>,
    showSmartHint: MutableState<Boolean>,
    useVoice: MutableState<Boolean>
) {
    // Full-screen layout. Its parameters are the dialog's states under other names: countText
    // holds the style tendency, useVoice the input-expanded flag, showSmartHint the insert hint,
    // smartEnabled insert mode, and dialogVisible the expanded flag.
    val horizontalPadding = 12.dp
    // The bottom padding is the keyboard height plus the navigation bar height, so the weighted
    // body shrinks while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = keyboardInset + bottomInset)
            .padding(horizontal = horizontalPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )
            // This control only collapses back to the compact dialog by clearing the expanded
            // flag; the dialog itself stays open. It has no ripple and is drawn as a faint cross.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            keyboardController?.hide()
                            dialogVisible.value = false
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                val closeIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(
                    modifier = Modifier.size(10.dp),
                    onDraw = {
                        val stroke = 2.dp.toPx()
                        drawLine(
                            color = closeIconColor,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, size.height),
                            strokeWidth = stroke
                        )
                        drawLine(
                            color = closeIconColor,
                            start = Offset(size.width, 0f),
                            end = Offset(0f, size.height),
                            strokeWidth = stroke
                        )
                    }
                )
            }
        }

        // When the floating hint is shown, the gap above the body grows from 8 dp to 24 dp over
        // 250 ms.
        val dynamicSpacing by animateDpAsState(
            targetValue = if (smartEnabled && showSmartHint.value) 24.dp else 8.dp,
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(dynamicSpacing))
        // Holds the measured height in pixels, not dp. It is 0 until the first layout pass, so the
        // body's first composition sees a height of 0.
        val dialogContentHeight = remember { mutableStateOf(0) }
        // The weighted box takes the height left after the title and buttons. Its measured height
        // becomes availableHeightPx, which lets the body grow its context box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { dialogContentHeight.value = it.height },
            contentAlignment = Alignment.TopStart
        ) {
            // The body gets bodyHeightDp (the slot's lowest height) as its nonFocusParaMaxHeight.
            // It passes this on as the context box's minimum card height for the insert slot.
            ParagraphRegenerateDialogBody(
                model = model,
                isFullscreen = true,
                isInsertMode = smartEnabled,
                nonFocusParaMaxHeight = bodyHeightDp,
                availableHeightPx = dialogContentHeight.value,
                instruction = input.value,
                onInstructionChange = { input.value = it },
                styleTendency = countText.value,
                onStyleTendencyChange = { countText.value = it },
                isInputExpanded = useVoice.value,
                onInputExpandedChange = { useVoice.value = it }
            )
            // Drawn after the body inside the same Box, so the hint bar floats over the top of the
            // body.
            FloatingHintBar(
                visible = smartEnabled && showSmartHint.value,
                text = "试试不填写生成要求，直接智能生成",
                onDismiss = { showSmartHint.value = false },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The end padding and spacing scale with the dialog width ratio. With a ratio of 1.2, for
        // example, the end padding is 12 × 0.2 = 2.4 dp and the buttons are 9.6 dp apart.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = horizontalPadding * (scale - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * scale, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphRegenerateDialogDismissButton(viewModel = model, onDismiss = onDismiss)
            ParagraphRegenerateDialogConfirmButton(
                viewModel = model,
                inputText = input.value,
                contextLength = countText.value
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}


/**
 * Character limit that updateUserInput applies to the instruction.
 */
private const val MAX_USER_INPUT_LENGTH = 1000

// -- Floating sheet --

// Collapses the floating sheet back into the dialog
private fun collapseSheet(
    keyboardController: SoftwareKeyboardController?,
    isExpanded: MutableState<Boolean>,
) {
    // The keyboard is hidden before the expanded flag is cleared.
    keyboardController?.hide()
    isExpanded.value = false
}

// Two inward-pointing corner marks for the collapse button
private fun drawCollapseMarks(markColor: Color, scope: DrawScope) {
    // Draws two L-shaped marks. One has its corner at (5.7 dp, 4.3 dp) with arms running 4.8 dp
    // right and up. The other has its corner at (4.3 dp, 5.7 dp) with arms running left and down.
    val markStroke = scope.run { 1.8.dp.toPx() }
    val markLen = with(scope) { 4.8.dp.toPx() }
    val topX = scope.run { 5.7.dp.toPx() }
    val topY = scope.run { 4.3.dp.toPx() }
    scope.drawLine(markColor, Offset(topX, topY), Offset(topX + markLen, topY), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(topX, topY), Offset(topX, topY - markLen), strokeWidth = markStroke)
    val bottomX = scope.run { 4.3.dp.toPx() }
    val bottomY = scope.run { 5.7.dp.toPx() }
    scope.drawLine(markColor, Offset(bottomX, bottomY), Offset(bottomX - markLen, bottomY), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(bottomX, bottomY), Offset(bottomX, bottomY + markLen), strokeWidth = markStroke)
}

/**
 * Stores only the height of the measured size.
 */
private fun recordFieldHeight(fieldHeight: MutableState<Int>, size: IntSize) {
    fieldHeight.value = size.height
}

// Input longer than the limit is ignored
private fun updateUserInput(userInput: MutableState<String>, value: String) {
    // A value over the limit is dropped whole, not cut: 1001 characters leave the previous text in
    // place.
    if (value.length <= MAX_USER_INPUT_LENGTH) {
        userInput.value = value
    }
}

/**
 * Writes the given height in pixels into the state.
 */
private fun updateInputFieldHeight(inputFieldHeight: MutableState<Int>, height: Int) {
    inputFieldHeight.value = height
}

/**
 * Stores the latest focus flag.
 */
private fun updateTextFieldFocused(textFieldFocused: MutableState<Boolean>, focused: Boolean) {
    textFieldFocused.value = focused
}

// Hides the insert-paragraph hint and remembers that it was dismissed
private fun dismissInsertParagraphHint(hintShown: MutableState<Boolean>) {
    // Sets the local flag and the stored setting, so the hint stays hidden in later openings.
    hintShown.value = false
    SettingsManager.insertParagraphHintDismissed = true
}

// Dismissing is ignored while a paragraph is being regenerated
private fun dismissUnlessRegenerating(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    // Closing does nothing while isParagraphRegenerating is set.
    if (!viewModel.isParagraphRegenerating) {
        onDismiss()
    }
}

// -- Collapsed state --

@Composable
private fun ParagraphRegenerateContent(
    paragraphText: String,
    viewModel: ArticleDetailViewModel,
    keyboardController: SoftwareKeyboardController?,
    isExpanded: MutableState<Boolean>,
) {
    // Title row with an expand control that hides the keyboard and sets the expanded flag.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paragraphText,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        val interactionSource = remember { MutableInteractionSource() }
        // The expand control is disabled while a paragraph is being regenerated, and it has no
        // ripple.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !viewModel.isParagraphRegenerating,
                ) {
                    keyboardController?.hide()
                    isExpanded.value = true
                },
            contentAlignment = Alignment.Center,
        ) {
            val markColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            Canvas(modifier = Modifier.size(10.dp)) {
                // Draws the expand icon into the 10 dp canvas.
                drawCornerMarks(markColor, this)
            }
        }
    }
}

// Two outward-pointing corner marks for the expand button
private fun drawCornerMarks(markColor: Color, scope: DrawScope) {
    // The first mark has its corner at the top-right of the canvas, with arms 4.8 dp left and
    // down. The second has its corner 3 dp in from the bottom-left, with arms right and up.
    val markStroke = scope.run { 1.5.dp.toPx() }
    val markLen = with(scope) { 4.8.dp.toPx() }
    val topX = scope.size.width - markLen
    scope.drawLine(markColor, Offset(scope.size.width, 0f), Offset(topX, 0f), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(scope.size.width, 0f), Offset(scope.size.width, markLen), strokeWidth = markStroke)
    val bx = scope.run { 3.dp.toPx() }
    val bb = scope.size.height - scope.run { 3.dp.toPx() }
    scope.drawLine(markColor, Offset(bx, bb), Offset(bx + markLen, bb), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(bx, bb), Offset(bx, bb - markLen), strokeWidth = markStroke)
}


/**
 * Scrollable body: a label and ParagraphContextBox, then StyleTendencySection and the instruction
 * field. Measured heights go into its remembered states, and in full-screen regenerate mode the
 * next recomposition uses them to let the context box grow.
 */
@Composable
private fun ParagraphRegenerateDialogBody(
    model: ArticleDetailViewModel,
    isFullscreen: Boolean,
    isInsertMode: Boolean,
    nonFocusParaMaxHeight: Dp,
    availableHeightPx: Int = 0,
    instruction: String,
    onInstructionChange: (String) -> Unit,
    styleTendency: Int,
    onStyleTendencyChange: (Int) -> Unit,
    isInputExpanded: Boolean,
    onInputExpandedChange: (Boolean) -> Unit
) {
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    val density = LocalDensity.current
    // Default viewport of the context box: 30% of the screen height in full screen, or a fixed 208
    // dp in the compact dialog.
    var viewportHeightDp = if (isFullscreen) screenHeightDp * 0.3f else 208.dp
    // These heights start at 0 and are filled in after the first layout (onSizeChanged, and the
    // context box's report). The growth check waits until the label and input heights are
    // non-zero, and each update recomposes and reruns the check.
    var labelHeightPx by remember { mutableStateOf(0) }
    var inputSectionHeightPx by remember { mutableStateOf(0) }
    var contextContentHeightPx by remember { mutableStateOf(0) }
    // In full-screen regenerate mode the context box may grow to fit its content,
    // as far as the space left between the label and the input section allows.
    if (isFullscreen && !isInsertMode && availableHeightPx > 0 && labelHeightPx > 0 && inputSectionHeightPx > 0) {
        with(density) {
            val viewportPx = viewportHeightDp.roundToPx()
            val required = contextContentHeightPx + CONTEXT_BOX_PADDING.roundToPx() * 2
            val availableSpacePx = (availableHeightPx - labelHeightPx - inputSectionHeightPx).coerceAtLeast(0)
            // Example in pixels: viewport 240, content 500 and box padding 8 give a required
            // height of 516. With availableHeightPx 900, label 30 and input 400, there is 470
            // left, so the viewport becomes min(516, 470 - 1 dp). The box grows only if both the
            // content and the free space exceed the current viewport.
            if (required > viewportPx && availableSpacePx > viewportPx) {
                viewportHeightDp = minOf(required, availableSpacePx - 1.dp.roundToPx()).toDp()
            }
        }
    }
    // The whole body scrolls as one column, so on small screens the input can be reached below the
    // context box.
    val contextScrollModifier = if (isFullscreen) Modifier.fillMaxWidth() else Modifier
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.then(contextScrollModifier).verticalScroll(scrollState)
    ) {
        // ----- 1. Context of the paragraph being regenerated -----
        if (!isInsertMode) {
            val targetLabel = "当前段落："
            // Measures the label together with its spacer; the growth check subtracts this height.
            Column(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { labelHeightPx = it.height }
            ) {
                Text(
                    text = targetLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
            }
            // Regenerate mode passes no insert slot (-1) and starts the list scrolled to the
            // current paragraph. Only this mode reports content height, because only it can grow.
            ParagraphContextBox(
                model.paragraphRegenerateAllTexts,
                model.paragraphRegenerateCurrentIndex,
                -1,
                model.paragraphRegenerateCurrentIndex,
                viewportHeightDp,
                nonFocusParaMaxHeight,
                onContentHeightPx = { contextContentHeightPx = it }
            )
        }

        // ----- 2. Context around the insert position -----
        if (isInsertMode) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { labelHeightPx = it.height }
            ) {
                Text(
                    text = "插入位置：",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
            }
            // Insert mode centres the list on the insert position and gives the slot card the
            // lowest height it receives as nonFocusParaMaxHeight.
            ParagraphContextBox(
                model.paragraphRegenerateAllTexts,
                model.insertFocusParagraphIndex,
                model.insertParagraphPosition,
                model.insertParagraphPosition,
                viewportHeightDp,
                nonFocusParaMaxHeight
            )
        }

        // ----- 3. Style tendency + instruction input -----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { inputSectionHeightPx = it.height }
        ) {
            Spacer(Modifier.height(4.dp))
            // Style choices are disabled while regeneration runs.
            StyleTendencySection(
                styleTendency,
                onStyleTendencyChange,
                !model.isParagraphRegenerating
            )

            // Full screen uses 35% of the screen height when expanded and 25% otherwise; the
            // compact dialog uses 253 dp or 173 dp.
            val bodyInputHeight = when {
                isFullscreen && isInputExpanded -> screenHeightDp * 0.35f
                isFullscreen -> screenHeightDp * 0.25f
                isInputExpanded -> 253.dp
                else -> 173.dp
            }
            // The line count follows the same four cases as the height: 16, 12, 11 or 6 lines.
            val maxLinesForBodyInput = if (isFullscreen && isInputExpanded) 16
                else if (isFullscreen) 12
                else if (isInputExpanded) 11
                else 6
            // The counter below the field shows the current length out of 1000, for example
            // "12/1000".
            FullscreenableTextField(
                instruction,
                onInstructionChange,
                "生成要求",
                Modifier
                    .fillMaxWidth()
                    .height(bodyInputHeight),
                !model.isParagraphRegenerating,
                1000,
                maxLinesForBodyInput,
                textStyle = MaterialTheme.typography.bodyMedium,
                colors = dialogTextFieldColors(),
                supportingText = {
                    Text(
                        text = "${instruction.length}/1000",
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                overlayContent = {
                    // Toggles between the compact and the expanded input height
                    IconButton(
                        onClick = { onInputExpandedChange(!isInputExpanded) },
                        enabled = !model.isParagraphRegenerating,
                        modifier = Modifier.align(Alignment.BottomEnd)
                    ) {
                        // Shows a down arrow while expanded and an up arrow while compact; the
                        // arrow flips isInputExpanded through the callback.
                        Icon(
                            imageVector = if (isInputExpanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                            contentDescription = null
                        )
                    }
                },
            )
        }
    }
}



// Size and value callbacks that write into the dialog body's remembered states.
private fun onFieldHeightChanged(fieldHeight: MutableState<Int>, size: IntSize) {
    // Copies the measured height in pixels into the state.
    fieldHeight.value = size.height
}
private fun onValueChanged(value: MutableState<Int>, newValue: Int) {
    // Replaces the stored number with the new one.
    value.value = newValue
}
private fun onDropdownHeightChanged(fieldHeight: MutableState<Int>, size: IntSize) {
    // Stores only the measured height.
    fieldHeight.value = size.height
}
private fun onOtherHeightChanged(otherHeight: MutableState<Int>, size: IntSize) {
    // Stores only the measured height.
    otherHeight.value = size.height
}
/**
 * Shows the text length out of 1000.
 */
@Composable
private fun CharCounterText(text: String) {
    val charCount = text.length
    Text(
        text = "$charCount/1000"
    )
}
/**
 * Dropdown arrow pinned to the bottom end of its box; it toggles expanded state unless
 * regeneration is running.
 */
@Composable
private fun BoxScope.ExpandToggle(
    expanded: Boolean,
    model: ArticleDetailViewModel,
    onExpandedChange: (Boolean) -> Unit
) {
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = if (expanded) "收起" else "展开",
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !model.isParagraphRegenerating) { onExpandedChange(!expanded) }
            .padding(top = 4.dp, bottom = 2.dp)
            .size(18.dp)
            .graphicsLayer {
                // Points the arrow up while expanded
                rotationZ = if (expanded) 180f else 0f
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}



// Lays out the paragraph list with an optional insert slot, keeps the list scrolled to the
// right item, and sizes the tail filler.
@Composable
private fun ParagraphContextBox(
    list: List<String>,
    currentIndex: Int,
    insertSlot: Int,
    initialScrollIndex: Int,
    maxHeight: Dp,
    minHeight: Dp,
    onSlotClick: (Int) -> Unit = {},
    onContentHeightPx: (Int) -> Unit = {},
) {
    // Sanitise insertSlot so the LazyColumn computed item count agrees with the slot-index
    // math inside the items lambda below.
    val safeInsertSlot = if (insertSlot in 0..list.size) insertSlot else -1
    // An insert slot adds one list item: five paragraphs with slot 2 give six items. A slot equal
    // to list.size is valid and places the slot after the last paragraph.
    val itemCount = list.size + if (safeInsertSlot >= 0) 1 else 0
    // Item-space index of the current paragraph, shifted past the insert slot; -1 when
    // currentIndex is out of range.
    val currentItemIndex = if (currentIndex in list.indices) {
        // With insert slot 2, paragraph 3 appears at item 4 and paragraph 1 stays at item 1, so
        // this index never equals the slot index.
        if (safeInsertSlot >= 0 && currentIndex >= safeInsertSlot) currentIndex + 1 else currentIndex
    } else -1
    // When the current paragraph is the last one (and there is no insert slot), a tail
    // filler item lets it scroll up instead of being clamped at the end of the list.
    val needsTailOffset = safeInsertSlot < 0 && list.size > 1 &&
        currentIndex == list.lastIndex
    // Tail filler height: starts at maxHeight and is corrected once the list is laid out.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Keyed on needsTailOffset, so the filler height resets to maxHeight (or to 0) when that flag
    // flips.
    val tailHeightState = androidx.compose.runtime.remember(needsTailOffset) {
        androidx.compose.runtime.mutableStateOf(if (needsTailOffset) maxHeight else 0.dp)
    }
    // Clamped to the item range; with an empty list it is 0.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = initialScrollIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0)),
    )
    // Once the list is laid out, if the insert slot sits above the vertical center of the
    // viewport, scroll back so it lands centered.
    androidx.compose.runtime.LaunchedEffect(safeInsertSlot) {
        if (safeInsertSlot < 0) return@LaunchedEffect
        androidx.compose.runtime.snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }
            .first { it }
        val itemInfo = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == safeInsertSlot } ?: return@LaunchedEffect
        val viewport = listState.layoutInfo.viewportSize.height
        // Example: viewport 400 px, slot item 40 px tall and shown at offset 0. The target is 180,
        // so the offset is 180 and the list scrolls back by 180 px. Slots already at or below the
        // centre are left alone.
        val target = (viewport - itemInfo.size) / 2f
        val offset = target - itemInfo.offset
        if (offset > 0f) listState.scrollBy(-offset)
    }
    // Once the list is laid out, size the tail filler to the viewport space left below the
    // last item.
    androidx.compose.runtime.LaunchedEffect(needsTailOffset, maxHeight) {
        if (!needsTailOffset) return@LaunchedEffect
        androidx.compose.runtime.snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }
            .first { it }
        val tailItem = listState.layoutInfo.visibleItemsInfo
            .lastOrNull { it.index == itemCount - 1 } ?: return@LaunchedEffect
        // The item at index itemCount - 1 is the last paragraph, because the filler comes after
        // it. With a 600 px viewport and a 60 px last card, the filler becomes 540 px, which lets
        // that card rest at the top.
        val keptVisible = (listState.layoutInfo.viewportSize.height - tailItem.size).coerceAtLeast(0)
        tailHeightState.value = with(density) { keptVisible.toDp() }
    }
    // Reports the content height, the list's content padding included. Items not laid out yet
    // are counted at the laid-out items' average height, so the figure is exact once every item
    // is laid out; a caller that grows the box lays out more items and gets a closer figure.
    androidx.compose.runtime.LaunchedEffect(listState) {
        androidx.compose.runtime.snapshotFlow { listState.layoutInfo }.collect { info ->
            val items = info.visibleItemsInfo
            if (items.isEmpty()) return@collect
            // laidOut sums item size plus spacing over the visible items. Three 100 px items with
            // 8 px spacing give 316 + 8 = 324. With five items in total, 324 × 5 / 3 = 540, minus
            // 8 gives 532 before padding. That matches 5 × 100 + 4 × 8. The division is integer
            // division.
            val laidOut = items.last().offset + items.last().size - items.first().offset + info.mainAxisItemSpacing
            onContentHeightPx(laidOut * info.totalItemsCount / items.size - info.mainAxisItemSpacing + info.beforeContentPadding + info.afterContentPadding)
        }
    }
    // The box is capped at maxHeight. The list inside scrolls when its content is taller.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .background(LocalAppColors.current.infoCardBg, RoundedCornerShape(8.dp))
            .padding(CONTEXT_BOX_PADDING),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = CONTEXT_BOX_PADDING),
        ) {
            // Item indices cover the paragraphs plus the slot; the tail filler is added after
            // them.
            items(count = itemCount) { itemIndex ->
                when {
                    // The paragraph being rewritten is drawn highlighted and empty, one line tall.
                    itemIndex == currentItemIndex -> {
                        // Paragraph being rewritten: shown blank.
                        PaulpinoParagraph(
                            text = "",
                            isCurrent = true,
                            isYellow = true,
                            onClick = null,
                            forcedTextLines = 1,
                        )
                    }
                    // The slot card shows only the placeholder and is held at minHeight. Clicking
                    // it reports its own position.
                    itemIndex == safeInsertSlot -> {
                        // "新增" slot: no text, only the marker; the card is held at minHeight.
                        PaulpinoParagraph(
                            text = "",
                            isCurrent = true,
                            isYellow = true,
                            isPaulpinoOnly = true,
                            onClick = { onSlotClick(safeInsertSlot) },
                            minCardHeight = minHeight,
                        )
                    }
                    else -> {
                        // Items after the slot map back one place: with slot 2, item 4 shows
                        // paragraph 3.
                        val paraIndex = when {
                            safeInsertSlot < 0 -> itemIndex
                            itemIndex > safeInsertSlot -> itemIndex - 1
                            else -> itemIndex
                        }
                        val paragraphText = list[paraIndex]
                        val isCurrent = paraIndex == currentIndex
                        val cleanedText = paragraphText.trim()
                        PaulpinoParagraph(
                            text = paragraphText,
                            isCurrent = isCurrent,
                            isYellow = false,
                            onClick = if (!isCurrent && cleanedText.isNotEmpty()) {
                                {
                                    // Clicking a paragraph reports the slot position just after
                                    // it, or -1 if the slot is already there, so a second click
                                    // clears it.
                                    val sameSlot = safeInsertSlot == paraIndex + 1
                                    onSlotClick(if (sameSlot) -1 else paraIndex + 1)
                                }
                            } else null,
                            // With the tail filler active, non-current paragraphs use a fixed
                            // line count so card heights stay stable.
                            forcedTextLines = if (needsTailOffset && !isCurrent) CURRENT_FIXED_LINES else null,
                        )
                    }
                }
            }
            // Blank tail item whose height follows tailHeightState.
            if (needsTailOffset) {
                // Fixed key and content type for the filler item.
                item(key = "laysheet-tail", contentType = "tail") {
                    Box(Modifier.fillMaxWidth().height(tailHeightState.value))
                }
            }
        }
    }
}


// Placeholder row marking where a new paragraph will be inserted.
@Composable
private fun InsertSlotPlaceholder() {
    // Green "新段落" label with a faded suffix on the new-paragraph background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalAppColors.current.newParagraphBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = LocalAppColors.current.paragraphGreen
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = buildAnnotatedString {
                append("新段落")
                withStyle(SpanStyle(color = LocalAppColors.current.paragraphGreen.copy(alpha = 0.6f))) {
                    append("（支持多段）")
                }
            },
            color = LocalAppColors.current.paragraphGreen,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Sends the trimmed instruction and the style tendency value, here named contextLength, to the
 * submit call that matches the mode.
 */
@Composable
private fun ParagraphRegenerateDialogConfirmButton(
    viewModel: ArticleDetailViewModel,
    inputText: String,
    contextLength: Int
) {
    val isInsertMode = viewModel.paragraphRegenerateMode == "insert"
    TextButton(
        onClick = {
            if (isInsertMode) {
                viewModel.submitInsertParagraph(inputText.trim(), contextLength)
            } else {
                viewModel.submitParagraphRegenerate(inputText.trim(), contextLength)
            }
        },
        enabled = !viewModel.isParagraphRegenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        // While regenerating, the button is disabled and shows a small spinner before "生成中...".
        if (viewModel.isParagraphRegenerating) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = if (viewModel.isParagraphRegenerating) "生成中..." else "智能生成")
    }
}

/**
 * Calls onDismiss directly; it is disabled while regeneration runs.
 */
@Composable
private fun ParagraphRegenerateDialogDismissButton(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        enabled = !viewModel.isParagraphRegenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        Text("取消")
    }
}

/**
 * One paragraph card of the context box: the paragraph text (blank for the one being rewritten),
 * tinted when current, or only the "新段落" marker for the insert slot.
 */
@Composable
private fun PaulpinoParagraph(
    text: String,
    isCurrent: Boolean,
    isYellow: Boolean,
    onClick: (() -> Unit)?,
    isPaulpinoOnly: Boolean = false,
    forcedTextLines: Int? = null,
    minCardHeight: Dp = 0.dp,
) {
    // Highlighted when current or yellow, otherwise transparent. It is clickable only when onClick
    // is non-null.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minCardHeight)
            .background(
                if (isYellow || isCurrent) LocalAppColors.current.listItemSelectedBg else androidx.compose.ui.graphics.Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING, vertical = 2.dp)
    ) {
        if (isPaulpinoOnly) {
            InsertSlotPlaceholder()
        } else {
            // forcedTextLines sets both the minimum and the maximum line count, so the card is
            // exactly that many lines tall. Without it, text has no line limit and takes at least
            // one line.
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                maxLines = forcedTextLines ?: Int.MAX_VALUE,
                minLines = forcedTextLines ?: 1,
            )
        }
    }
}
