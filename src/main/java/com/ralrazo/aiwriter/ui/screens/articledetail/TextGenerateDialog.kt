/*
 * Shows a dialog where the user enters optional requirements and a style tendency, then generates
 * new text at a cursor position or regenerates a selected passage, with the surrounding paragraph
 * shown for context. TextGenerateDialog owns all the editing state. It renders that state either
 * in a compact AlertDialog or in a full-screen Dialog, depending on an expanded flag, and passes
 * the same state objects to both so edits survive the switch. Both layouts reuse
 * TextGenerateDialogBody, which stacks the paragraph context box, the style selector and the
 * prompt field. The confirm button sends the trimmed prompt and the style value to the view
 * model's insert or regenerate call. Closing with a changed prompt first asks whether to discard
 * it.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.util.SettingsManager
import kotlin.math.min
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import kotlin.ranges.IntRange
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.geometry.Offset

private const val NEW_TEXT_PLACEHOLDER = "＋新文本 "

/**
 * Entry point, driven only by view-model flags. The view model's fields decide visibility, the
 * mode, the initial rule and the initial style. Every value held here is passed down as a
 * MutableState so that both dialog layouts write into the same objects.
 */
@Composable
fun TextGenerateDialog(viewModel: ArticleDetailViewModel) {
    // Returning early drops every remembered value. Each time the dialog reopens, the rule text
    // and style are therefore read fresh from the view model.
    if (!viewModel.showTextGenerateDialog) return

    // True selects the full-screen Dialog, false the AlertDialog. Because it is remembered here
    // rather than inside either layout, switching layouts keeps the prompt, style and hint state.
    val isExpanded = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Working copy of the prompt. It is written back to the view model only through the submit
    // calls made by the confirm button.
    val extraRuleText = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(viewModel.textGenerateExtraRule)
    }
    // Snapshot taken when the dialog opens. The close handler compares the working copy against it
    // to decide whether a discard confirmation is needed.
    val initialExtraRuleText = remember(viewModel.showTextGenerateDialog) {
        viewModel.textGenerateExtraRule
    }
    val showDiscardConfirm = remember { mutableStateOf(false) }
    // Integer style tendency, shown by StyleTendencySection and sent as the second argument of
    // submitInsertText or submitRegenerateText.
    val selectedTab = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(viewModel.textGenerateStyleTendency)
    }
    // Drives the prompt field's expand toggle in the body, choosing between its taller and shorter
    // height and line limits.
    val extraRuleFocused = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(false)
    }
    // Starts hidden once the user has dismissed the hint in the compact dialog, because that path
    // persists the dismissal through SettingsManager.
    val hintVisible = remember { mutableStateOf(!SettingsManager.textGenerateHintDismissed) }
    // Any mode other than "insert" is treated as regeneration. The same string test also picks the
    // submit call and the body's labels.
    val modeTitle = if (viewModel.textGenerateMode == "insert") "生成新文本" else "重新生成文本"
    val density = LocalDensity.current
    val view = LocalView.current
    // Total horizontal inset in pixels: both paddings are added and doubled. For example, 16 px +
    // 8 px gives 48 px.
    val paddingPx = density.run {
        (DETAIL_CONTENT_HORIZONTAL_PADDING.roundToPx() + PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx()) * 2
    }
    // View width in pixels minus those insets. It travels to the body as a Dp and back to pixels,
    // and becomes the width the context box locks its line breaks at.
    val editorWidth = view.width.toFloat() - paddingPx
    // Closing with an edited rule asks for confirmation before discarding it.
    val onConfirm = remember(extraRuleText, initialExtraRuleText, viewModel) {
        {
            if (extraRuleText.value != initialExtraRuleText) {
                showDiscardConfirm.value = true
            } else {
                viewModel.dismissTextGenerateDialog()
            }
        }
    }
    // Animates between 24dp and 8dp over 250 ms. Only the full-screen layout uses it, as the
    // spacer under its title row, so the gap shrinks once the hint bar is closed.
    val hintPadding = animateDpAsState(
        targetValue = if (hintVisible.value) 24.dp else 8.dp,
        animationSpec = tween(250)
    )
    // Full-screen path. The AlertDialog branch below shows the same state in a compact layout,
    // with its dismiss request ignored while generation is running.
    if (isExpanded.value) {
        val density = LocalDensity.current
        // Keyboard and navigation bar insets, converted to Dp. They are added as bottom padding so
        // the button row stays above the on-screen keyboard.
        val imeBottom = with(density) { WindowInsets.ime.getBottom(this).toDp() }
        val navBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        // Button row scale. Narrow screens get 1.2. Wider screens divide the usable width by the
        // standard dialog width, capped at 560. For example, 800dp gives (800 − 24) / min(760,
        // 560) = 776 / 560 ≈ 1.39, and 600dp gives about 1.03. The result never drops below 1.
        val scale = if (screenWidthDp < 600f) 1.2f else {
            val horizontalPadding = 16f + 8f
            ((screenWidthDp - horizontalPadding) / min(screenWidthDp - 20f * 2f, 560f)).coerceAtLeast(1f)
        }
        // Back press in the full-screen view only collapses it back to the AlertDialog. It does
        // not close the dialog.
        val onDismissExpanded = remember { { isExpanded.value = false } }
        // usePlatformDefaultWidth = false lets the content fill the window, and tapping outside is
        // ignored so the prompt cannot be lost by accident.
        Dialog(
            onDismissRequest = onDismissExpanded,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            ),
            content = {
                TextGenerateDialogContent(
                    imeBottom,
                    navBarBottom,
                    scale,
                    modeTitle,
                    keyboardController,
                    isExpanded,
                    hintPadding,
                    viewModel,
                    editorWidth,
                    extraRuleText,
                    selectedTab,
                    extraRuleFocused,
                    hintVisible,
                    onConfirm
                )
            }
        )
    } else AlertDialog(
        modifier = Modifier.heightIn(min = 300.dp),
        onDismissRequest = remember(viewModel, onConfirm) {
            { onConfirmClick(viewModel, onConfirm) }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            TextGenerateDialogTitleRow(modeTitle, viewModel, keyboardController, isExpanded)
        },
        text = {
            TextGenerateDialogHintLayer(
                viewModel,
                editorWidth,
                extraRuleText,
                selectedTab,
                extraRuleFocused,
                hintVisible
            )
        },
        confirmButton = {
            TextGenerateDialogConfirmSlot(viewModel, extraRuleText, selectedTab)
        },
        dismissButton = {
            TextGenerateDialogDismissSlot(viewModel, onConfirm)
        }
    )

    // Rendered after whichever dialog is showing, so it sits on top of it. Its visibility comes
    // only from the close handler's check.
    val isDiscardConfirm = showDiscardConfirm.value
    // Confirming the discard hides this prompt and closes the whole dialog through the view model.
    val confirmDiscard = remember(viewModel) {
        { onDismissDialog(viewModel, showDiscardConfirm) }
    }
    // Cancelling hides only the confirmation and leaves the edited prompt in place.
    val dismissConfirm = remember { { onDialogClosed(showDiscardConfirm) } }
    DiscardChangesConfirmDialog(
        visible = isDiscardConfirm,
        onConfirm = confirmDiscard,
        onDismiss = dismissConfirm
    )
}


// Lays out the dialog's content: a column holding the title row, the body,
// the hint bar and the action row.
@Composable
fun TextGenerateDialogContent(
    imePadding: Dp,
    navBarPadding: Dp,
    dialogScale: Float,
    title: String,
    keyboardController: SoftwareKeyboardController?,
    keyboardVisible: MutableState<Boolean>,
    spacerHeight: State<Dp>,
    vm: ArticleDetailViewModel,
    fillZoneHeight: Float,
    promptText: MutableState<String>,
    selectedRefCount: MutableState<Int>,
    showRefSelect: MutableState<Boolean>,
    showDialogHint: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
) {
    // ===== 输入区内容 =====
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = imePadding + navBarPadding)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // ===== 标题栏（含还原按钮） =====
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title fills the start of the row. The restore control sits at the opposite end
            // because of SpaceBetween.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )

            // Hides the keyboard and clears the flag passed in, which is the caller's expanded
            // flag, so the compact AlertDialog returns.
            DialogRestoreButton(
                onClick = {
                    keyboardController?.hide()
                    keyboardVisible.value = false
                },
            )
        }

        // Animated gap between the title and the body. It is larger while the hint bar is visible.
        Spacer(modifier = Modifier.height(spacerHeight.value))

        // ===== 内容区（带输入/参考切换） =====
        var dialogBodyHeight by remember { mutableStateOf(0) }

        // weight(1f) gives the body all the height left after the title row, spacers and button
        // row. onSizeChanged stores the height in pixels, so the first pass gives the body 0 and it
        // recomposes once measured.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { dialogBodyHeight = it.height },
            contentAlignment = Alignment.TopStart
        ) {
            // The measured Box height becomes the body's maxDialogHeightPx, which lets the context
            // box grow. The editor width arrives in pixels and is converted to Dp here. isCompact
            // = true switches the body to heights proportional to the screen.
            TextGenerateDialogBody(
                model = vm,
                bodyHorizontalPadding = with(LocalDensity.current) { fillZoneHeight.toDp() },
                maxDialogHeightPx = dialogBodyHeight,
                currentSplitText = promptText.value,
                onSplitTextChange = { promptText.value = it },
                currentSplitStyle = selectedRefCount.value,
                onStyleSelect = { count -> selectedRefCount.value = count },
                isPromptExpanded = showRefSelect.value,
                onTogglePrompt = { showRefSelect.value = it },
                isCompact = true
            )

            // ===== 不填写生成要求提示条 =====
            FloatingHintBar(
                visible = showDialogHint.value,
                text = "试试不填写生成要求，直接智能生成",
                onDismiss = { showDialogHint.value = false },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }

        // ===== 按钮行 =====
        Spacer(modifier = Modifier.height(4.dp))
        // Spacing and end padding grow with the scale. At 1.2 the gap is 9.6dp and the end padding
        // is 2.4dp. At scale 1 the end padding is zero.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp * (dialogScale - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * dialogScale, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Runs the shared close handler, so a changed prompt still asks for confirmation.
            TextGenerateDialogDismissButton(
                viewModel = vm,
                onDismiss = onDismissRequest
            )

            // Reads the current prompt and style directly from the states, so a submit always uses
            // the latest edits.
            TextGenerateDialogConfirmButton(
                viewModel = vm,
                editingPrompt = promptText.value,
                count = selectedRefCount.value
            )
        }

        // Bottom space under the button row, added inside the inset padding.
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Character limit enforced by onTextChanged on the compact dialog's prompt edits.
 */
private const val TEXT_GENERATE_MAX_LENGTH = 1000

/**
 * Title row of the compact dialog: the mode title followed by the maximize control.
 */
@Composable
private fun TextGenerateDialogTitleRow(
    title: String,
    model: ArticleDetailViewModel,
    keyboard: SoftwareKeyboardController?,
    isEditorFocused: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the remaining width, pushing the maximize control to the
        // row's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // The control is disabled while generation runs, so the layout cannot switch mid-request.
        DialogMaximizeButton(
            !model.isTextGenerating,
            remember(keyboard) {
                {
                    // The keyboard is hidden before the flag flips, since the AlertDialog window
                    // is replaced by the full-screen Dialog.
                    keyboard?.hide()
                    isEditorFocused.value = true
                }
            }
        )
    }
}

/**
 * Body of the compact dialog. It gives no maxDialogHeightPx, so the context box keeps its fixed
 * 208dp cap here. Each callback is remembered against its state so the lambdas are not rebuilt on
 * every recomposition.
 */
@Composable
private fun TextGenerateDialogHintLayer(
    model: ArticleDetailViewModel,
    intensity: Float,
    currentText: MutableState<String>,
    currentHeight: MutableState<Int>,
    isMaximized: MutableState<Boolean>,
    isHintVisible: MutableState<Boolean>
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // isCompact = false selects the fixed dp heights and smaller line counts for the prompt
        // field.
        TextGenerateDialogBody(
            model = model,
            bodyHorizontalPadding = with(LocalDensity.current) { intensity.toDp() },
            currentSplitText = currentText.value,
            onSplitTextChange = remember(currentText) {
                { newText: String -> onTextChanged(currentText, newText) }
            },
            currentSplitStyle = currentHeight.value,
            onStyleSelect = remember(currentHeight) {
                { newHeightPx: Int -> onHeightChanged(currentHeight, newHeightPx) }
            },
            isPromptExpanded = isMaximized.value,
            onTogglePrompt = remember(isMaximized) {
                { maximized: Boolean -> onMaximizedChanged(isMaximized, maximized) }
            },
            isCompact = false
        )
        // Overlays the top-left corner of the body. Dismissing it here also stores the dismissal
        // in SettingsManager, so later openings start without it.
        FloatingHintBar(
            isHintVisible.value,
            "试试不填写生成要求，直接智能生成",
            remember { { onHintDismissed(isHintVisible) } },
            Modifier.align(Alignment.TopStart)
        )
    }
}

/**
 * Reads the states at composition, so the button recomposes whenever the prompt or style changes.
 */
@Composable
private fun TextGenerateDialogConfirmSlot(
    model: ArticleDetailViewModel,
    currentText: MutableState<String>,
    currentHeight: MutableState<Int>
) {
    TextGenerateDialogConfirmButton(model, currentText.value, currentHeight.value)
}

/**
 * Receives the shared close handler, so cancelling goes through the discard check.
 */
@Composable
private fun TextGenerateDialogDismissSlot(model: ArticleDetailViewModel, onDismiss: () -> Unit) {
    TextGenerateDialogDismissButton(model, onDismiss)
}

/**
 * Clears a Boolean state. Here it hides the discard confirmation.
 */
private fun onDialogClosed(isDialogOpen: MutableState<Boolean>) {
    isDialogOpen.value = false
}

/**
 * Hides the keyboard if a controller is present, then sets the given flag to false.
 */
private fun hideKeyboardAndUnfocus(
    controller: SoftwareKeyboardController?,
    isEditorFocused: MutableState<Boolean>
) {
    controller?.hide()
    isEditorFocused.value = false
}

/**
 * Plain reader for an integer state.
 */
private fun readHeightOf(currentHeight: MutableState<Int>): Int {
    return currentHeight.value
}

/**
 * Plain writer for an integer state.
 */
private fun writeHeightOf(currentHeight: MutableState<Int>, value: Int) {
    currentHeight.value = value
}

/**
 * Stores only the height component of a measured size, in pixels.
 */
private fun onSizeChanged(currentHeight: MutableState<Int>, size: IntSize) {
    writeHeightOf(currentHeight, size.height)
}

/**
 * An edit whose result exceeds the limit is dropped whole and the previous text stays. Pasting 50
 * characters into a 980-character prompt leaves it unchanged; it does not truncate to 1000.
 */
private fun onTextChanged(currentText: MutableState<String>, newText: String) {
    if (newText.length <= TEXT_GENERATE_MAX_LENGTH) {
        currentText.value = newText
    }
}

/**
 * Stores the style value picked in StyleTendencySection.
 */
private fun onHeightChanged(currentHeight: MutableState<Int>, newHeightPx: Int) {
    currentHeight.value = newHeightPx
}

/**
 * Stores the prompt field's expanded or collapsed choice.
 */
private fun onMaximizedChanged(isEditorFocused: MutableState<Boolean>, maximized: Boolean) {
    isEditorFocused.value = maximized
}

/**
 * Hides the hint for this dialog and records the dismissal in SettingsManager, which decides the
 * hint's initial visibility next time.
 */
private fun onHintDismissed(isDialogOpen: MutableState<Boolean>) {
    isDialogOpen.value = false
    SettingsManager.textGenerateHintDismissed = true
}

/**
 * Guard for the AlertDialog's dismiss request: it does nothing while generation runs, otherwise it
 * runs the close handler.
 */
private fun onConfirmClick(
    model: ArticleDetailViewModel,
    onConfirmAction: () -> Unit
) {
    if (!model.isTextGenerating) {
        onConfirmAction()
    }
}

/**
 * The order matters: the confirmation flag is cleared before the view model closes the dialog, so
 * no confirmation is left set.
 */
private fun onDismissDialog(
    model: ArticleDetailViewModel,
    isDialogOpen: MutableState<Boolean>
) {
    isDialogOpen.value = false
    model.dismissTextGenerateDialog()
}

/**
 * Shared body for both layouts. It shows a label, the paragraph context box, the style section and
 * the prompt field in one vertically scrolling column. The label block and the style-plus-prompt
 * block report their heights into local state. The context box reports its text height. With the
 * available dialog height, these measurements decide how tall the context box may grow.
 */
@Composable
private fun TextGenerateDialogBody(
    model: ArticleDetailViewModel,
    bodyHorizontalPadding: Dp,
    maxDialogHeightPx: Int = 0,
    currentSplitText: String,
    onSplitTextChange: (String) -> Unit,
    currentSplitStyle: Int,
    onStyleSelect: (Int) -> Unit,
    isPromptExpanded: Boolean,
    onTogglePrompt: (Boolean) -> Unit,
    isCompact: Boolean,
) {
    // Chooses the label, the marker display and which cursor or selection offsets matter.
    val isInsert = model.textGenerateMode == "insert"
    // Screen height in dp, used for the compact layout's proportional heights.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    // Compact heights are fractions of the screen. On an 800dp screen the prompt is 280dp expanded
    // and 200dp collapsed, against fixed 253dp and 173dp in the AlertDialog.
    val expandedPromptHeight = if (isCompact) screenHeight * 0.35f else 253.dp
    val expandedPromptMaxLines = if (isCompact) 16 else 11
    val collapsedPromptHeight = if (isCompact) screenHeight * 0.25f else 173.dp
    val collapsedPromptMaxLines = if (isCompact) 12 else 6
    // The toggle in the prompt field swaps both the height and the line limit together.
    val promptHeight = if (isPromptExpanded) expandedPromptHeight else collapsedPromptHeight
    val promptMaxLines = if (isPromptExpanded) expandedPromptMaxLines else collapsedPromptMaxLines

    // Measured pixel heights, all starting at 0 until the first layout pass reports them.
    var titleHeightPx by remember { mutableStateOf(0) }
    var sectionHeightPx by remember { mutableStateOf(0) }
    var contextHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    // Let the context box grow into the space the other sections leave free in the dialog
    var adaptiveContextHeight = if (isCompact) screenHeight * 0.3f else 208.dp
    // Adaptation waits until every measurement is non-zero, so the first frames use the base
    // height. It also never runs in the AlertDialog, which leaves maxDialogHeightPx at 0.
    if (maxDialogHeightPx > 0 && titleHeightPx > 0 && sectionHeightPx > 0 && contextHeightPx > 0) {
        // Base cap in pixels. At density 2, the 208dp AlertDialog value would be 416 px; in the
        // compact layout it is 30% of the screen height.
        val baseContextHeightPx = with(density) { adaptiveContextHeight.roundToPx() }
        val contextNaturalPx = contextHeightPx + with(density) { CONTEXT_BOX_PADDING.roundToPx() } * 2
        // Space left after the label block and the style-plus-prompt block. It is clamped to zero
        // when they already overflow.
        val availableForContext = (maxDialogHeightPx - titleHeightPx - sectionHeightPx).coerceAtLeast(0)
        // The box grows only if its padded text is taller than the base and there is more room
        // than the base. Otherwise the base cap stays.
        if (contextNaturalPx > baseContextHeightPx && availableForContext > baseContextHeightPx) {
            // Example at density 2: a base of 416 px, text of 700 px plus, say, 32 px of padding
            // gives 732 px. With 1400 px available minus 60 px and 700 px for the other blocks,
            // 640 px remain. The box gets min(732, 640 − 2) = 638 px, about 319dp; the 1dp keeps
            // it just under the space left.
            adaptiveContextHeight = with(density) { minOf(contextNaturalPx, availableForContext - 1.dp.roundToPx()).toDp() }
        }
    }

    // The whole body scrolls, so the prompt field remains reachable when the content is taller
    // than the dialog.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Wraps the label and its spacer only, so titleHeightPx covers exactly that block.
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { titleHeightPx = it.height }) {
            Text(
                text = if (isInsert) "插入位置：" else "选中文本：",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
        // In insert mode the cursor offset places the marker. Otherwise the selection bounds
        // choose the highlighted range. The measure width is the editor width converted back from
        // Dp.
        ParagraphInlineContextBox(
            text = model.textGenerateParagraphText,
            showNewMarker = isInsert,
            newTextStart = model.textGenerateCursorOffset,
            contentStart = model.textGenerateSelectionStart,
            contentEnd = model.textGenerateSelectionEnd,
            measureWidthPx = with(density) { bodyHorizontalPadding.toPx() },
            maxHeight = adaptiveContextHeight,
            onBodyRendered = { contextHeightPx = it },
        )

        // This wrapper's height is the fixed part below the context box that the adaptive height
        // calculation subtracts.
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { sectionHeightPx = it.height }) {
        Spacer(modifier = Modifier.height(4.dp))
        // Style choices are locked while generation runs, like every other input in the dialog.
        StyleTendencySection(
            styleTendency = currentSplitStyle,
            onStyleTendencyChange = onStyleSelect,
            enabled = !model.isTextGenerating,
        )
        // maxChars and the supporting counter use the same 1000 limit as onTextChanged.
        FullscreenableTextField(
            value = currentSplitText,
            onValueChange = onSplitTextChange,
            label = "生成要求",
            modifier = Modifier.fillMaxWidth().height(promptHeight),
            enabled = !model.isTextGenerating,
            maxChars = 1000,
            maxLines = promptMaxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingText = {
                Text(text = "${currentSplitText.length}/1000")
            },
            overlayContent = {
                IconButton(
                    onClick = { onTogglePrompt(!isPromptExpanded) },
                    enabled = !model.isTextGenerating,
                    modifier = Modifier.size(32.dp),
                ) {
                    // The icon and its description follow the current expanded state, so it always
                    // shows the action a tap will take.
                    Icon(
                        imageVector = if (isPromptExpanded) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = if (isPromptExpanded) "收缩" else "展开",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
        )
        } // end Column (section + prompt measurement wrapper)
    }
}

// This part holds the small state helpers used by the text generate dialog body:
// readers and writers for the stored integer states, the size and value callbacks
// that update them, a character counter label, and the expand/collapse arrow
// shown beside the generated text field.
private fun readFirstHeight(state: MutableState<Int>): Int = state.value

/**
 * Plain writer for an integer state.
 */
private fun writeFirstHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

/**
 * Plain reader for an integer state.
 */
private fun readSecondHeight(state: MutableState<Int>): Int = state.value

private fun writeSecondHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

/**
 * Plain reader for an integer state.
 */
private fun readThirdHeight(state: MutableState<Int>): Int = state.value

private fun writeThirdHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

// =====================================================================
// 弹窗主体
// =====================================================================
internal fun onFirstSizeChanged(state: MutableState<Int>, size: IntSize) {
    // Stores the measured height in pixels.
    writeFirstHeight(state, size.height)
}

/**
 * Stores a value directly, with no limit check.
 */
internal fun onThirdValueChanged(state: MutableState<Int>, v: Int) {
    writeThirdHeight(state, v)
}

/**
 * Stores the measured height in pixels.
 */
internal fun onSecondSizeChanged(state: MutableState<Int>, size: IntSize) {
    writeSecondHeight(state, size.height)
}

/**
 * Counter label against the same 1000 limit used elsewhere in the dialog.
 */
@Composable
internal fun CharacterCount(text: String) {
    Text("${text.length}/1000")
}

/**
 * Arrow pinned to the bottom-end of a Box, rotated 180° when expanded.
 */
@Composable
internal fun BoxScope.ExpandToggleIcon(expanded: Boolean, isGenerating: Boolean, onToggle: (Boolean) -> Unit) {
    // Modifier order sets the touch area. padding(bottom = 22dp) comes before clickable, so that
    // space is not tappable, while the 4dp and 2dp padding after it is. The tap target is 18dp
    // wide and 24dp tall, and clicks are disabled during generation.
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = if (expanded) "收起" else "展开",
        modifier = Modifier.align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !isGenerating) { onToggle(!expanded) }
            .padding(top = 4.dp, bottom = 2.dp)
            .size(18.dp)
            .graphicsLayer { rotationZ = if (expanded) 180f else 0f },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}

// Inline paragraph context box: shows the text with an optional new-text marker,
// measures it with locked line breaks, and scrolls the start position into view once.
@Composable
private fun ParagraphInlineContextBox(
    text: String,
    showNewMarker: Boolean,
    newTextStart: Int,
    contentStart: Int,
    contentEnd: Int,
    measureWidthPx: Float,
    maxHeight: Dp,
    onBodyRendered: (Int) -> Unit = {}
) {
    // tl bounds every offset below, so out-of-range cursor or selection values are clamped instead
    // of throwing.
    val tl = text.length
    // cs is the offset to scroll to: the marker position in insert mode, the selection start
    // otherwise.
    val cs = if (showNewMarker) {
        newTextStart.coerceIn(0, tl)
    } else {
        contentStart.coerceIn(0, tl)
    }
    val appColors = LocalAppColors.current
    val newMarkBgColor = appColors.newParagraphBg
    val newMarkTextColor = appColors.paragraphGreen
    // In insert mode the marker is spliced into the text at the clamped cursor. A cursor of 5 in
    // "abcdefgh" yields "abcde", the styled marker, then "fgh".
    val annotated = buildAnnotatedString {
        if (showNewMarker) {
            val idx = newTextStart.coerceIn(0, text.length)
            append(text.substring(0, idx))
            withStyle(
                SpanStyle(
                    color = newMarkTextColor,
                    fontWeight = FontWeight.Medium,
                    background = newMarkBgColor
                )
            ) { append("＋新文本 ") }
            append(text.substring(idx))
        } else {
            append(text)
        }
    }
    val selectionBg = LocalTextSelectionColors.current.backgroundColor
    // Selection highlight only outside insert mode. An empty or reversed range, such as start 7
    // and end 7, gives null and draws nothing. until makes the range end-exclusive.
    val selectionRange = if (!showNewMarker) {
        val s = contentStart.coerceIn(0, tl)
        val e = contentEnd.coerceIn(s, tl)
        if (s < e) s until e else null
    } else {
        null
    }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // 默认测量宽度：屏幕宽度减去两侧的详情页与段落水平内边距。
    val screenTextWidthPx = with(density) {
        (LocalConfiguration.current.screenWidthDp.dp -
            (DETAIL_CONTENT_HORIZONTAL_PADDING + PARAGRAPH_TEXT_HORIZONTAL_PADDING) * 2).toPx()
    }
    // A non-positive measure width, such as before the view is laid out, falls back to the screen
    // width minus the same insets.
    val maxWidthPx = measureWidthPx.takeIf { it > 0f } ?: screenTextWidthPx
    // 锁定行换行后再高亮匹配段。
    val bodyStyle = LocalDetailBodyTextStyle.current
    val textMeasurer = rememberTextMeasurer()
    // Line-locking is redone only when the text, style, width or measurer changes, since measuring
    // on every recomposition would be costly.
    val lockedText = remember(annotated, bodyStyle, maxWidthPx, textMeasurer) {
        textMeasurer.lockLineBreaks(
            annotated,
            bodyStyle,
            maxWidthPx
        )
    }
    // 高亮偏移映射至锁定排版。
    val contentStartMapped = lockedText.mapIndex(cs)
    // Latest layout of the rendered body, written by onTextLayout and read by the scroll effect
    // and the highlight drawing.
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keeps the centring scroll to a single run, so later layouts, such as after resizing, do not
    // pull the view back while the user scrolls.
    val hasScrolledOnceState = remember { mutableStateOf(false) }
    val layout = layoutResultState.value
    // Restarts whenever a new layout object arrives. The first non-empty one triggers the scroll.
    LaunchedEffect(layout) {
        val layoutValue = layoutResultState.value ?: return@LaunchedEffect
        if (hasScrolledOnceState.value) return@LaunchedEffect
        val len = layoutValue.layoutInput.text.length
        if (len <= 0) return@LaunchedEffect
        // Set before scrolling, so a restart that cancels this effect cannot scroll a second time.
        hasScrolledOnceState.value = true
        val viewportPx = if (scrollState.viewportSize > 0) {
            scrollState.viewportSize
        } else {
            // 兜底：视口尚未测量时用 maxHeight 的像素值（与 Modifier.heightIn 一致）。
            with(density) { maxHeight.roundToPx() }
        }
        // Clamped to the last character, so a cursor at the very end still has a character whose
        // bounds can be queried.
        val charIndex = contentStartMapped.coerceIn(0, len - 1)
        val box = layoutValue.getBoundingBox(charIndex)
        // 命中段居中：把命中字符包围盒置于滚动容器可视区正中。
        val target = box.top - (viewportPx - box.height) / 2f
        scrollState.scrollTo(target.roundToInt().coerceAtLeast(0))
    }

    // Height is capped rather than fixed, so a short paragraph keeps a small box and a long one
    // scrolls inside.
    val boxModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = maxHeight)
    // 行内参考框：背景 infoCardBg、圆角 8dp。
    val boxInnerModifier = boxModifier
        .background(appColors.infoCardBg, RoundedCornerShape(8.dp))
        .padding(CONTEXT_BOX_PADDING)
    // BoxWithConstraints exposes the box's real inner width, so the content can scale its text to
    // fit it.
    BoxWithConstraints(modifier = boxInnerModifier) {
        paragraphInlineContextBoxContent(
            density,
            maxWidthPx,
            bodyStyle,
            lockedText,
            scrollState,
            selectionRange,
            selectionBg,
            onBodyRendered,
            layoutResultState
        )
    }
}

// Text generate dialog: a paragraph text box that highlights a range and reports its
// layout size, plus the confirm and dismiss buttons.

@Composable
private fun BoxWithConstraintsScope.paragraphInlineContextBoxContent(
    measureDensity: androidx.compose.ui.unit.Density,
    lineHeightMultiplier: Float,
    baseParagraphTextStyle: TextStyle,
    text: DetailLineLockedText,
    scrollState: ScrollState,
    selectedRange: IntRange?,
    selectionBgColor: Color,
    onBodyRendered: (Int) -> Unit,
    bodyLayoutResultState: MutableState<TextLayoutResult?>
) {
    // The text was line-locked at the second argument's width, which carries maxWidthPx. The font
    // size, line height and letter spacing are scaled by the ratio of the available width to that
    // width, so each locked line still fits. Example: inner width 320 px minus 20 px padding is
    // 300 px. The margin is 1 + 300 × 0.005 = 2.5 px. Against a 340 px lock width the scale is
    // 297.5 / 340 ≈ 0.875.
    val hPad = with(measureDensity) { PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx() } * 2
    val rawWidth = (constraints.maxWidth - hPad).toFloat()
    val widthBoost = 1f + rawWidth * 0.005f
    // Scaling applies only when the width is bounded and the lock width is positive. The 0.1 floor
    // keeps the font from collapsing to zero in a very narrow box.
    val compressByWidth = if (constraints.hasBoundedWidth && lineHeightMultiplier > 0f) {
        val targetWidth = rawWidth - widthBoost
        (targetWidth / lineHeightMultiplier).coerceAtLeast(0.1f)
    } else {
        1f
    }

    val paragraphTextStyle = baseParagraphTextStyle.copy(
        fontSize = baseParagraphTextStyle.fontSize * compressByWidth,
        lineHeight = baseParagraphTextStyle.lineHeight * compressByWidth,
        letterSpacing = baseParagraphTextStyle.letterSpacing * compressByWidth
    )

    val bodyText = text.text
    val bodyColor = MaterialTheme.colorScheme.onSurface
    val bodyTextAlign = TextAlign.Start
    // drawBehind follows verticalScroll, so it draws in scrolled content coordinates and the
    // highlight moves with the text.
    val bodyModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING)
        .verticalScroll(scrollState)
        .drawBehind(
            remember(selectedRange, text, selectionBgColor) {
                {
                    // Nothing is drawn until a layout exists or when no range is selected.
                    val layout = bodyLayoutResultState.value
                    if (layout != null && selectedRange != null) {
                        val textLen = layout.layoutInput.text.length
                        // Both ends are mapped into the locked text and clamped to its length. The
                        // inclusive last index is mapped and then made exclusive: a range of 5
                        // until 9 maps index 8 and adds 1.
                        val start = text.mapIndex(selectedRange.first).coerceIn(0, textLen)
                        val endExclusive = (text.mapIndex(selectedRange.last) + 1).coerceIn(start, textLen)
                        if (start < endExclusive) {
                            drawPath(
                                path = layout.getPathForRange(start, endExclusive),
                                color = selectionBgColor
                            )
                        }
                    }
                }
            }
        )

    // onTextLayout stores the layout first, then reports its full height. The scroll effect and
    // the adaptive height both depend on those two steps.
    Text(
        text = bodyText,
        modifier = bodyModifier,
        color = bodyColor,
        style = paragraphTextStyle,
        textAlign = bodyTextAlign,
        onTextLayout = remember(onBodyRendered) {
            { layout: androidx.compose.ui.text.TextLayoutResult ->
                bodyLayoutResultState.value = layout
                // Reports the full text height, not the clipped box height, so the body can tell
                // how tall the box would need to be.
                onBodyRendered(layout.size.height)
            }
        }
    )
}

/**
 * Submits the trimmed prompt and the style value. An empty prompt is still sent, so generation can
 * run with no requirements.
 */
@Composable
private fun TextGenerateDialogConfirmButton(
    viewModel: ArticleDetailViewModel,
    editingPrompt: String,
    count: Int
) {
    // Any mode other than "insert" submits a regeneration.
    val canConfirm = viewModel.textGenerateMode == "insert"
    TextButton(
        onClick = remember(canConfirm, viewModel, editingPrompt, count) {
            {
                if (canConfirm) viewModel.submitInsertText(editingPrompt.trim(), count)
                else viewModel.submitRegenerateText(editingPrompt.trim(), count)
            }
        },
        enabled = !viewModel.isTextGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        // While generating, a small spinner precedes the label and the button stays disabled,
        // preventing duplicate submissions.
        if (viewModel.isTextGenerating) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(if (viewModel.isTextGenerating) "生成中..." else "智能生成")
    }
}

/**
 * Cancel button. It is disabled during generation and otherwise runs the shared close handler.
 */
@Composable
private fun TextGenerateDialogDismissButton(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        enabled = !viewModel.isTextGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
        content = TextGenerateDialogSlots.CancelLabel
    )
}

/**
 * Expand control drawn on a Canvas, with no ripple (indication = null). It shows as the mode title
 * row's trailing icon.
 */
@Composable
private fun DialogMaximizeButton(enabled: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        // Two corner brackets pointing outward: top-right and bottom-left.
        Canvas(modifier = Modifier.size(10.dp)) {
            // Lines in a 10dp canvas. The top-right bracket starts at the corner with arms running
            // left and down. The bottom-left one sits 3dp inside its corner, with arms running
            // right and up.
            val strokeWidth = 1.5.dp.toPx()
            val armLength = 4.8.dp.toPx()
            val insetX = 3.dp.toPx()
            val insetY = 3.dp.toPx()

            drawLine(
                color = tint,
                start = Offset(size.width, 0f),
                end = Offset(size.width - armLength, 0f),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(size.width, 0f),
                end = Offset(size.width, armLength),
                strokeWidth = strokeWidth,
            )

            drawLine(
                color = tint,
                start = Offset(insetX, size.height - insetY),
                end = Offset(insetX + armLength, size.height - insetY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(insetX, size.height - insetY),
                end = Offset(insetX, size.height - insetY - armLength),
                strokeWidth = strokeWidth,
            )
        }
    }
}

/**
 * Collapse control, drawn like the maximize control but with inward-pointing brackets and a
 * slightly thicker stroke. It is always enabled.
 */
@Composable
private fun DialogRestoreButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        // Two corner brackets pointing inward toward the centre.
        Canvas(modifier = Modifier.size(10.dp)) {
            // The two corners sit just off the canvas centre, at (5.7, 4.3) and (4.3, 5.7) dp.
            // Their arms run away from the centre, so the brackets look as if they point inward.
            val strokeWidth = 1.8.dp.toPx()
            val armLength = 4.8.dp.toPx()
            val topCornerX = 5.7.dp.toPx()
            val topCornerY = 4.3.dp.toPx()
            val bottomCornerX = 4.3.dp.toPx()
            val bottomCornerY = 5.7.dp.toPx()

            drawLine(
                color = tint,
                start = Offset(topCornerX, topCornerY),
                end = Offset(topCornerX + armLength, topCornerY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(topCornerX, topCornerY),
                end = Offset(topCornerX, topCornerY - armLength),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(bottomCornerX, bottomCornerY),
                end = Offset(bottomCornerX - armLength, bottomCornerY),
                strokeWidth = strokeWidth,
            )
            drawLine(
                color = tint,
                start = Offset(bottomCornerX, bottomCornerY),
                end = Offset(bottomCornerX, bottomCornerY + armLength),
                strokeWidth = strokeWidth,
            )
        }
    }
}

/**
 * Plain writer for a String state.
 */
private fun updateText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the Dp held by the state as a bare Float in dp units, not pixels.
 */
private fun readDpState(state: State<androidx.compose.ui.unit.Dp>): Float = state.value.value

/**
 * Stores a text layout in a non-null state.
 */
private fun updateLayoutResult(
    state: MutableState<androidx.compose.ui.text.TextLayoutResult>,
    value: androidx.compose.ui.text.TextLayoutResult,
) {
    state.value = value
}
