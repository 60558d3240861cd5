/*
 * Shows the paragraph being edited on the article detail screen as a controlled BasicTextField
 * whose value lives in ArticleDetailViewModel. Every edit and every selection set from code goes
 * through updateEditParagraphValue, and the field re-reads editParagraphValue on recomposition.
 * The latest TextLayoutResult is kept in state. It decides where the `+` insert button sits beside
 * the cursor, which cursor-line bounds are reported to the caller, and how a left-margin tap maps
 * to a text offset. An InlineEditorTextToolbar replaces the platform text toolbar, and
 * InlineEditorSelectionMenu offers regenerate or select-full-sentence depending on the selection.
 * The private string helpers below classify positions by sentence, clause and quote punctuation,
 * treating '.' or a colon after a digit as part of a number, and expand a selection to a whole
 * sentence with balanced quotes.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle
import com.ralrazo.aiwriter.util.ParagraphSplitter
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Sentence-ending characters in full-width and ASCII forms. Membership is tested one character at
 * a time, so order does not matter, and isPunctuationPartOfNumber later excludes a '.' that
 * follows a digit.
 */
private const val SENTENCE_END_PUNCTUATIONS = "。！？；….!?;"
/**
 * Used only when a selection end sits on closing quotes, to look past them for the sentence-end
 * mark inside, as in a quote closed after a full stop.
 */
private const val CLOSING_QUOTE_PUNCTUATIONS = "”’」』"
/**
 * Straight quotes are listed as openers. scanUnmatchedQuotes therefore pushes a straight quote,
 * unless the same straight quote is already on top of its stack, in which case the pair closes.
 */
private const val OPENING_QUOTE_PUNCTUATIONS = "\"'“‘「『"
/**
 * Checked after a colon in isAtCompleteSentenceStart: a colon followed directly by any quote does
 * not count as a sentence start there.
 */
private const val QUOTE_PUNCTUATIONS = "\"'“”‘’「」『』"
/**
 * The dash, comma, enumeration-comma and colon sets are kept separate because each helper accepts
 * a different mix of them as a clause or sentence boundary.
 */
private const val DASH_PUNCTUATIONS = "—–―"
private const val COMMA_PUNCTUATIONS = "，,"
private const val ENUMERATION_PUNCTUATIONS = "、"
/**
 * A colon right after a digit, as in a clock time, is treated as part of the number by
 * isPunctuationPartOfNumber.
 */
private const val COLON_PUNCTUATIONS = "：:"
/**
 * 内联插入按钮可见圆形的直径（20dp）。
 */
private val INSERT_PLUS_SIZE = 20.dp
/** 插入按钮的触控区尺寸。 */
private val INSERT_PLUS_TOUCH_SIZE = INSERT_PLUS_SIZE + 10.dp

/** 插入按钮背景色的透明度 */
val INSERT_PLUS_BG_ALPHA = 0.7f

/** 为 false 时只显示光标左侧的插入按钮。 */
private const val SHOW_RIGHT_INSERT_PLUS = false

/**
 * onPositioned receives the editor box's top and bottom in its parent's coordinates on every
 * global layout pass. onCursorPositioned receives the cursor line's top and bottom in pixels
 * relative to the field, already shifted by the 2dp top padding, and only when those values
 * change.
 */
@Composable
/**
 * 段内编辑器：在可插入位置的光标旁显示插入按钮，并为选区提供浮动菜单。
 */
fun InlineParagraphEditor(
    viewModel: ArticleDetailViewModel,
    onPositioned: (Float, Float) -> Unit,
    onCursorPositioned: (Float, Float) -> Unit = { _, _ -> },
) {
    // Only changes the placeholder text shown while the field is empty.
    val isMerge = viewModel.editParagraphMode == "merge"
    // The field is fully controlled: it shows whatever the ViewModel holds, so a change not
    // written back through updateEditParagraphValue is not displayed.
    val editParagraphValue =viewModel.editParagraphValue
    val focus = remember { FocusRequester() }
    val context = androidx.compose.ui.platform.LocalContext.current
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val localView = androidx.compose.ui.platform.LocalView.current
    // Fetched once and kept across recompositions for use by showIme.
    val inputMethodManager = remember { context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager }
    // 同时调用 keyboard.show 和 InputMethodManager.showSoftInput 兜底。
    val showIme: () -> Unit = remember(keyboard, localView, inputMethodManager) {
        {
            keyboard?.show()
            // The posted call runs on a later turn of the view's message queue rather than inside
            // the current composition or gesture callback.
            localView.post {
                inputMethodManager.showSoftInput(localView, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
    // 获取焦点并拉起键盘，延迟 250ms 后再显示一次兜底。
    LaunchedEffect(Unit) {
        // Waits one frame so the focusRequester modifier is attached to the field; calling
        // requestFocus on a FocusRequester that is not yet attached throws.
        withFrameNanos { }
        focus.requestFocus()
        showIme()
        delay(250L)
        showIme()
    }
    // 背景色
    val colors = LocalAppColors.current
    val listItemSelectedBackgroundColor = colors.listItemSelectedBg
    // One toolbar per composition; hiding it on dispose keeps its menu from staying visible after
    // the editor leaves.
    val toolbar = remember { InlineEditorTextToolbar() }
    DisposableEffect(Unit) { onDispose { toolbar.hide() } }
    // Filled by onTextLayout and null until the first layout. On that first pass every
    // cursor-based value below falls back to zero, null or a hidden button.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // A local val copy so Kotlin can smart-cast it, since the delegated state property cannot be
    // smart-cast.
    val stableTextLayout = textLayout
    val selection = editParagraphValue.selection
    val inlineEditorSelectionColor = colors.editorTextSelectedBg
    val baseTextSelectionColors = LocalTextSelectionColors.current
    // With a collapsed cursor the handle colour becomes transparent, which hides the single cursor
    // handle. Range selections keep the theme handle colour, and the highlight always uses the
    // editor's own selection colour.
    val textSelectionColors = remember(baseTextSelectionColors, selection.collapsed, inlineEditorSelectionColor) {
        TextSelectionColors(
            handleColor = if (selection.collapsed) Color.Transparent else baseTextSelectionColors.handleColor,
            backgroundColor = inlineEditorSelectionColor,
        )
    }
    // Value from the ViewModel. It lets the button show where the sentence rules alone would not,
    // and switches the button to the new-paragraph colours.
    val canInsertParagraph = viewModel.isEditorCursorInParagraphGap()
    // The button needs laid-out, non-blank text and a collapsed cursor that is not right after a
    // single line break. Example: in '甲。乙' with the cursor at 2 the previous char is '。', so the
    // button shows. In '甲，乙' at 2 it shows only with canInsertParagraph, because text still
    // follows the comma.
    val canInsertText = stableTextLayout != null
            && selection.collapsed
            && editParagraphValue.text.isNotBlank()
            && !isAtInnerLineStart(editParagraphValue.text, selection.start.coerceIn(0, editParagraphValue.text.length))
            && (isAtCompleteSentenceStart(editParagraphValue.text, selection.start.coerceIn(0, editParagraphValue.text.length)) || isAtParagraphStart(editParagraphValue.text, selection.start.coerceIn(0, editParagraphValue.text.length)) || canInsertParagraph)
    val localDensity = androidx.compose.ui.platform.LocalDensity.current
    val rightPlusTouchSizePx = with(localDensity) { INSERT_PLUS_TOUCH_SIZE.toPx() }
    // True when a touch-size circle centred on the cursor x would cross the field's left edge.
    // Example at density 2: a cursor at left 0 gives 8px − 30px < 0, so the smaller 20dp button is
    // used there.
    val useLeftPlus = if (!canInsertText || stableTextLayout == null) false else {
        val cursorOffset = selection.start.coerceIn(0, stableTextLayout.layoutInput.text.length)
        val cursorRect = stableTextLayout.getCursorRect(cursorOffset)
        val left = with(localDensity) { 4.dp.toPx() } + cursorRect.left
        left - rightPlusTouchSizePx / 2f < 0f
    }
    // Right edge of the editor box in window coordinates, written from onGloballyPositioned; it
    // stays 0 until the first placement.
    var rightPlusRightEdgeWindowX by remember { mutableStateOf(0f) }
    // Top of a touch-size box centred on the cursor's visual line. Example at density 2 with a
    // line from 0 to 40px: 4 + 20 − 30 = −6px.
    val rightPlusY = if (!canInsertText || stableTextLayout == null) 0f else {
        val cursorOffset = selection.start.coerceIn(0, stableTextLayout.layoutInput.text.length)
        val line = stableTextLayout.getLineForOffset(cursorOffset)
        with(localDensity) { 2.dp.toPx() } +
            (stableTextLayout.getLineTop(line) + stableTextLayout.getLineBottom(line)) / 2f -
            rightPlusTouchSizePx / 2f
    }
    // Distance from the box's right edge to the host view's width, plus 2dp, and never negative.
    // With TopEnd alignment, a positive x pushes the right button outward past the box edge.
    val rightPlusXOffset = if (!canInsertText || rightPlusRightEdgeWindowX <= 0f || localView.width <= 0) {
        0f
    } else {
        (localView.width - rightPlusRightEdgeWindowX + with(localDensity) { 2.dp.toPx() })
            .coerceAtLeast(0f)
    }
    // The lambda reads textLayout when offset{} runs, so a new layout moves the button without
    // recomposition. With size 20dp: x = 4dp + left − 10dp (min 0), y = top − 5dp − 20dp, above
    // the cursor line.
    val leftPlusOffset = remember(selection, localDensity, useLeftPlus) {
        {
            // The remember keys (selection, density and useLeftPlus) rebuild this lambda whenever
            // any of them changes.
            val layout = textLayout
            if (layout == null) IntOffset.Zero else {
                val offset = selection.start.coerceIn(0, layout.layoutInput.text.length)
                val rect = layout.getCursorRect(offset)
                // When useLeftPlus is false, the 30dp touch box gives x = 4dp + left − 15dp and y
                // = top − 5dp − 25dp.
                val touchSize = if (useLeftPlus) INSERT_PLUS_SIZE else INSERT_PLUS_TOUCH_SIZE
                with(localDensity) {
                    IntOffset(
                        x = (4.dp.toPx() + rect.left - touchSize.toPx() / 2f)
                            .coerceAtLeast(0f)
                            .roundToInt(),
                        y = (rect.top - 5.dp.toPx() - (touchSize + INSERT_PLUS_SIZE).toPx() / 2f).roundToInt(),
                    )
                }
            }
        }
    }
    // 计算光标所在 visual 行的上下边界（padding 修正后），回传给 onCursorPositioned。
    val cursorLineTopBottom: Pair<Float, Float>? = if (stableTextLayout == null) null else {
        val cursorOffset = selection.start.coerceIn(0, stableTextLayout.layoutInput.text.length)
        val line = stableTextLayout.getLineForOffset(cursorOffset)
        val topPaddingPx = with(localDensity) { 2.dp.toPx() }
        Pair(topPaddingPx + stableTextLayout.getLineTop(line), topPaddingPx + stableTextLayout.getLineBottom(line))
    }
    // Keyed on the Pair, which compares by value, so the callback runs once per change of the line
    // bounds rather than on every recomposition. A null pair restarts the effect without calling
    // back.
    LaunchedEffect(cursorLineTopBottom) {
        cursorLineTopBottom?.let { (top, bottom) -> onCursorPositioned(top, bottom) }
    }
    // 编辑器左侧边距被点击时会写入 ViewModel。
    // 收到新的 seq 时，把光标放到点击位置所在行并拉起键盘。
    val initialTap = remember { viewModel.editorLeftMarginTap?.seq ?: 0 }
    androidx.compose.runtime.LaunchedEffect(viewModel.editorLeftMarginTap) {
        val tap = viewModel.editorLeftMarginTap ?: return@LaunchedEffect
        if (tap.seq <= initialTap) return@LaunchedEffect
        val layout = textLayout ?: return@LaunchedEffect
        // relativeY includes the 2dp top padding, so the padding is removed and the result clamped
        // to the layout height. Using x = 0 then picks the offset at the start of the visual line
        // under the tap. Example: relativeY 10px with 4px padding looks up y = 6px.
        val y = (tap.relativeY - with(localDensity) { 2.dp.toPx() })
            .coerceIn(0f, layout.size.height.toFloat())
        val offset = layout.getOffsetForPosition(Offset(0f, y))
        // Focus and keyboard are requested before the selection is written, so the new cursor
        // lands in a focused field.
        focus.requestFocus()
        showIme()
        viewModel.updateEditParagraphValue(
            viewModel.editParagraphValue.copy(selection = androidx.compose.ui.text.TextRange(offset))
        )
    }
    // Providing LocalTextToolbar sends the field's copy, cut and paste menu requests to
    // InlineEditorTextToolbar instead of the platform floating toolbar.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalTextToolbar provides toolbar,
        LocalTextSelectionColors provides textSelectionColors,
    ) {
    // 文本样式
    val textStyle = LocalDetailBodyTextStyle.current.copy(
        color = MaterialTheme.colorScheme.onSurface,
    )
    // 光标颜色
    val cursorColor = SolidColor(MaterialTheme.colorScheme.primary)
    // Reports its top and bottom within the parent on each layout pass, and records its window
    // right edge for rightPlusXOffset.
    Box(
        Modifier
            .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    val offsetY = coords.positionInParent().y
                    onPositioned(offsetY, offsetY + coords.size.height)
                    rightPlusRightEdgeWindowX = coords.boundsInWindow().right

                }
    ) {
        // Each new layout from onTextLayout is stored in textLayout. That recomposes the
        // cursor-based values above, and leftPlusOffset also reads it at placement time.
        BasicTextField(
            value = editParagraphValue,
            onValueChange = viewModel::updateEditParagraphValue,
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Drawn behind the whole field, padding included, so the edited paragraph
                    // keeps the selected-list-item background.
                    drawRect(listItemSelectedBackgroundColor)
                }
                .focusRequester(focus)
                .pointerInput(Unit) {
                    // Shows the keyboard on every press without consuming anything.
                    // requireUnconsumed = false lets it see downs the field already consumed, and
                    // the loop only waits for release, so BasicTextField's own tap and selection
                    // handling still runs.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // 按下时拉起键盘
                        showIme()
                        // 等待手指松开但不调用消费事件
                        var up: androidx.compose.ui.input.pointer.PointerInputChange? = down
                        while (up != null && up.pressed) {
                            val movement = awaitPointerEvent()
                            // firstOrNull returns null once the original pointer is no longer
                            // reported, which also ends the wait.
                            up = movement.changes.firstOrNull { it.id == down.id }
                        }
                    }
                },
            textStyle = textStyle,
            cursorBrush = cursorColor,
            onTextLayout = { result -> textLayout = result },
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.padding(4.dp, 2.dp, 4.dp, 2.dp),
                ) {
                    // 输入框占位提示
                    if (editParagraphValue.text.isEmpty()) {
                        // The placeholder and innerTextField share the same padded box, so the
                        // hint sits where the first character will appear.
                        androidx.compose.material3.Text(
                            text = if (isMerge) "输入合并后的段落内容" else "输入修改后的段落内容",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            style = LocalDetailBodyTextStyle.current,
                        )
                    }
                    // The 4dp horizontal and 2dp vertical padding is the offset hard-coded in
                    // useLeftPlus, rightPlusY, leftPlusOffset, cursorLineTopBottom and the
                    // margin-tap mapping, so these must change together.
                    innerTextField()
                }
            },
        )
        // matchParentSize makes the overlay exactly the field's size, so button offsets are
        // measured from the field's top-left corner.
        if (canInsertText) {
            // 覆盖在 BasicTextField 上的绝对定位按钮圆圈，左侧跟随光标左端，右侧贴齐右边距并垂直居中到光标所在行。
            Box(Modifier.matchParentSize()) {
                // Composed only when the constant flag is on; the button is anchored to the
                // top-right and moved by rightPlusXOffset and rightPlusY.
                if (SHOW_RIGHT_INSERT_PLUS) {
                    InsertTextPlusButton(
                        onClick = { viewModel.onEditorInsertPlusClick() },
                        newParagraph = canInsertParagraph,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset {
                                IntOffset(
                                    x = rightPlusXOffset.roundToInt(),
                                    y = rightPlusY.roundToInt(),
                                )
                            },
                        showIcon = false,
                    )
                }
                // showIcon = useLeftPlus picks the 20dp outer size near the left edge, matching
                // the touchSize used in leftPlusOffset, and the 30dp touch box elsewhere.
                InsertTextPlusButton(
                    onClick = { viewModel.onEditorInsertPlusClick() },
                    newParagraph = canInsertParagraph,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset { leftPlusOffset() },
                    showIcon = useLeftPlus,
                )
            }
        }
    }
    }
    // 判断选区是否跨多个段落、是否恰好为完整句子，用于决定选区菜单项。
    val selectionStart = minOf(selection.start, selection.end).coerceIn(0, editParagraphValue.text.length)
    // A TextRange can be reversed after a backward drag, so the bounds are ordered and clamped
    // before slicing.
    val selectionEnd = maxOf(selection.start, selection.end).coerceIn(0, editParagraphValue.text.length)
    val selectedContent = editParagraphValue.text.substring(selectionStart, selectionEnd)
    // The selection counts as spanning paragraphs when ParagraphSplitter returns more than one
    // part for it.
    val isPhrase = ParagraphSplitter.split(selectedContent).size > 1
    // A whole sentence is a non-empty, single-part selection containing a letter or digit that
    // starts at a sentence start and ends at sentence-end punctuation. Example: in '甲。乙丙。',
    // selecting 2..5 ('乙丙。') passes, since '。' precedes index 2 and ends the range.
    val isSentence = !selection.collapsed && !isPhrase &&
        selectedContent.any { it.isLetterOrDigit() } &&
        isSelectionStartAtSentenceStart(editParagraphValue.text, selectionStart) &&
        isSelectionEndAtSentenceEndPunctuation(editParagraphValue.text, selectionEnd)
    // May be null, in which case the scroll listener below does nothing.
    val scrollState = LocalDetailContentScrollState.current
    val menuHeightPx = with(localDensity) { 48.dp.toPx() }
    val menuGapPx = with(localDensity) { 6.dp.toPx() }
    val menuMarginPx = with(localDensity) { 4.dp.toPx() }
    // Reads localView.height each time it is called, so the toolbar gets the current height rather
    // than the value at composition.
    val getWindowHeight = remember(localView) { { localView.height } }
    // Reassigned on every recomposition, so the toolbar always holds sizes for the current
    // density.
    toolbar.windowHeightProvider = getWindowHeight
    // 菜单相关尺寸同步给 toolbar
    toolbar.menuHeightPx = menuHeightPx
    toolbar.menuGapPx = menuGapPx
    toolbar.menuMarginPx = menuMarginPx
    // Restarts when the scroll state or toolbar changes. snapshotFlow emits each new scroll value,
    // and collect suspends until the editor leaves composition.
    androidx.compose.runtime.LaunchedEffect(scrollState, toolbar) {
        // 内容滚动时通知 toolbar
        if (scrollState != null) {
            snapshotFlow { scrollState.value }.collect {
                toolbar.onContentScrolled(it)
            }
        }
    }
    // 非跨段落、非完整句子的选区才显示选区操作
    val showSelectionActions = !selection.collapsed && !isPhrase && !isSentence
    // Remembered per ViewModel, so it reads editParagraphValue at click time instead of capturing
    // this composition's value. If no sentence range is found, the selection stays as it is.
    val selectFullSentence = androidx.compose.runtime.remember(viewModel) {
        {
            val selectedParagraphValue = viewModel.editParagraphValue
            val start = minOf(selectedParagraphValue.selection.start, selectedParagraphValue.selection.end)
            val end = maxOf(selectedParagraphValue.selection.start, selectedParagraphValue.selection.end)
            val sentenceRange = expandSelectionToFullSentence(selectedParagraphValue.text, start, end)
            if (sentenceRange != null) {
                viewModel.updateEditParagraphValue(
                    selectedParagraphValue.copy(selection = androidx.compose.ui.text.TextRange(sentenceRange.first, sentenceRange.second))
                )
            }
        }
    }
    // Drops leading spaces and leading separator punctuation (but not line breaks) from the
    // selection before asking the ViewModel to regenerate. Example: '甲， 乙丙。' with 1..6 skips '，'
    // and the space and becomes 3..6.
    val regenerateSelectedText = androidx.compose.runtime.remember(viewModel) {
        {
            val selectedParagraphValue = viewModel.editParagraphValue
            val start = minOf(selectedParagraphValue.selection.start, selectedParagraphValue.selection.end)
                .coerceIn(0, selectedParagraphValue.text.length)
            val end = maxOf(selectedParagraphValue.selection.start, selectedParagraphValue.selection.end)
                .coerceIn(start, selectedParagraphValue.text.length)
            var adjustedStart = start
            while (adjustedStart < end && (selectedParagraphValue.text[adjustedStart].isWhitespace() && selectedParagraphValue.text[adjustedStart] != '\n'
                    ||
                isSelectionStartPunctuationAt(selectedParagraphValue.text, adjustedStart))
            ) {
                adjustedStart++
            }
            // The selection is rewritten only when something was skipped and text remains;
            // showRegenerateText is called either way.
            if (adjustedStart != start && adjustedStart < end) {
                viewModel.updateEditParagraphValue(
                    selectedParagraphValue.copy(selection = androidx.compose.ui.text.TextRange(adjustedStart, end))
                )
            }
            viewModel.showRegenerateText()
        }
    }
    // showRegenerate and showSelectSentence are recomputed from the current selection on every
    // recomposition.
    InlineEditorSelectionMenu(
        toolbar = toolbar,
        showRegenerate = isSentence,
        showSelectSentence = showSelectionActions,
        onSelectSentenceRequested = selectFullSentence,
        onRegenerateRequested = regenerateSelectedText,
    )
}

/** 插入文本/段落的 `+` 圆形按钮。 */
@Composable
private fun InsertTextPlusButton(
    onClick: () -> Unit,
    newParagraph: Boolean,
    modifier: Modifier = Modifier,
    showIcon: Boolean = false,
) {
    // Paragraph insertion uses the primary colour and text insertion uses the app's own insert
    // colour, both at INSERT_PLUS_BG_ALPHA.
    val backgroundColor = if (newParagraph) {
        MaterialTheme.colorScheme.primary.copy(alpha = INSERT_PLUS_BG_ALPHA)
    } else {
        LocalAppColors.current.editorInsertTextPlusBg.copy(alpha = INSERT_PLUS_BG_ALPHA)
    }
    val tint = if (newParagraph) MaterialTheme.colorScheme.onPrimary
    else LocalAppColors.current.onInsertTextPlusBg
    // showIcon only chooses the outer clickable size, 20dp or the 30dp touch size. The inner 20dp
    // circle and 14dp icon are drawn in both cases.
    val buttonSize = if (showIcon) INSERT_PLUS_SIZE else INSERT_PLUS_TOUCH_SIZE
    // Clipped to a circle before clickable, so the press indication follows the round shape.
    Box(
        modifier = modifier
            .size(buttonSize)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(INSERT_PLUS_SIZE).clip(CircleShape).background(backgroundColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = if (newParagraph) "在此处插入新段落" else "在此处插入文本",
                modifier = Modifier.size(14.dp),
                tint = tint,
            )
        }
    }
}

/**
 * A '.' or colon counts as part of a number only when the character before it is a digit. Example:
 * index 1 in '3.14' or '10:30' is numeric, and a '.' after a digit at the end of a sentence is
 * treated the same way.
 */
private fun isPunctuationPartOfNumber(text: String, index: Int): Boolean {
    if (index <= 0 || index >= text.length || !text[index - 1].isDigit()) {
        return false
    }
    return text[index] == '.' || text[index] in COLON_PUNCTUATIONS
}

/**
 * Out-of-range indexes return false, so callers may pass −1 or the text length while scanning.
 */
private fun isSentenceEndPunctuationAt(text: String, index: Int): Boolean {
    if (index !in text.indices || SENTENCE_END_PUNCTUATIONS.indexOf(text[index]) < 0) {
        return false
    }
    return !isPunctuationPartOfNumber(text, index)
}

/**
 * A boundary is sentence-end punctuation or a colon; these are the stops used when searching for
 * quotes and for the start of a sentence.
 */
private fun isSentenceBoundaryPunctuationAt(text: String, index: Int): Boolean {
    if (index !in text.indices || isPunctuationPartOfNumber(text, index)) {
        return false
    }
    return text[index] in SENTENCE_END_PUNCTUATIONS || text[index] in COLON_PUNCTUATIONS
}

/** 光标前只有空白，或与前文之间的空白中至少有两个换行时，视为位于段落起点。 */
private fun isAtParagraphStart(text: String, offset: Int): Boolean {
    // Walks left over whitespace, counting line breaks. Example: in 'A\n\nB', offset 3 sees two
    // breaks, so true; offset 2 sees one, so false.
    var anchor = offset.coerceIn(0, text.length) - 1
    var newlineCount = 0
    while (anchor >= 0 && text[anchor].isWhitespace()) {
        if (text[anchor] == '\n') newlineCount++
        anchor--
    }
    return anchor < 0 || newlineCount >= 2
}

/**
 * 光标是否位于段内某一行的行首：光标前的空白中恰好有一个换行。
 */
private fun isAtInnerLineStart(text: String, offset: Int): Boolean {
    // Stops as soon as a second break is seen, since a blank line marks a paragraph start instead.
    // Example: 'A\nB' at 2 is true; offset 0 is false because no break precedes it.
    var anchor = offset.coerceIn(0, text.length) - 1
    var newlineCount = 0
    while (anchor >= 0 && text[anchor].isWhitespace()) {
        if (text[anchor] == '\n') {
            newlineCount++
            if (newlineCount >= 2) return false
        }
        anchor--
    }
    return newlineCount == 1
}

/**
 * Skips same-line spaces and any run of quotes. It then accepts the start of text, a line break,
 * sentence-end punctuation, a colon, a comma or a dash, but not the enumeration comma. Example: in
 * '说：“好', offset 3 skips '“' and finds '：', so true.
 */
private fun isAtSentenceStart(text: String, offset: Int): Boolean {
    var i = offset - 1
    while (i >= 0 && text[i].isWhitespace() && text[i] != '\n') i--
    // 跳过光标前任意数量的引号及其间的空白。
    while (i >= 0 && quotePairOf(text[i]) != null) {
        i--
        while (i >= 0 && text[i].isWhitespace() && text[i] != '\n') i--
    }
    if (i < 0 || text[i] == '\n') return true
    if (isPunctuationPartOfNumber(text, i)) return false
    return text[i] in SENTENCE_END_PUNCTUATIONS
        || text[i] in COLON_PUNCTUATIONS
        || text[i] in COMMA_PUNCTUATIONS
        || text[i] in DASH_PUNCTUATIONS
}

/**
 * A stricter test used for the insert button. Whitespace skipping crosses line breaks, and a colon
 * counts only when no quote follows it. A comma, enumeration comma or dash counts only when
 * nothing but whitespace follows up to a blank line or the text end.
 */
private fun isAtCompleteSentenceStart(text: String, offset: Int): Boolean {
    var i = offset - 1
    while (i >= 0 && text[i].isWhitespace()) i--
    if (i < 0) return true
    if (isPunctuationPartOfNumber(text, i)) return false
    if (text[i] in SENTENCE_END_PUNCTUATIONS) return true
    if (text[i] in COLON_PUNCTUATIONS) {
        // Example: '说：“好”' at offset 2 finds '“' right after the colon, so false. '注意：\n\n下' at
        // offset 3 meets two breaks, so true.
        var j = offset
        // 冒号后跨空行视为句起点；否则紧跟引号时不算句起点
        var newlines = 0
        while (j < text.length && text[j].isWhitespace()) {
            if (text[j] == '\n') {
                newlines++
                if (newlines >= 2) return true
            }
            j++
        }
        return j >= text.length || text[j] !in QUOTE_PUNCTUATIONS
    }
    if (text[i] in COMMA_PUNCTUATIONS || text[i] in ENUMERATION_PUNCTUATIONS || text[i] in DASH_PUNCTUATIONS) {
        return isAtParagraphEndAfterCursor(text, offset)
    }
    return false
}

/**
 * True when only whitespace follows up to the text end, or when that whitespace contains two line
 * breaks, even with spaces between them.
 */
private fun isAtParagraphEndAfterCursor(text: String, offset: Int): Boolean {
    var i = offset.coerceIn(0, text.length)
    var newlineCount = 0
    while (i < text.length && text[i].isWhitespace()) {
        if (text[i] == '\n') {
            newlineCount++
            if (newlineCount >= 2) return true
        }
        i++
    }
    return i >= text.length
}

/**
 * Also accepts a selection that begins on, or on spaces before, the separator punctuation ending
 * the previous clause. Example: in '甲。乙', a start of 1 lands on '。', so true.
 */
private fun isSelectionStartAtSentenceStart(text: String, selectionStart: Int): Boolean {
    if (isAtSentenceStart(text, selectionStart)) return true
    var i = selectionStart
    while (i < text.length && text[i].isWhitespace() && text[i] != '\n') i++
    return isSelectionStartPunctuationAt(text, i)
}

/**
 * Quotes are not in this set, so a selection starting on a quote depends on isAtSentenceStart
 * instead.
 */
private fun isSelectionStartPunctuationAt(text: String, index: Int): Boolean {
    if (index !in text.indices || isPunctuationPartOfNumber(text, index)) return false
    return text[index] in SENTENCE_END_PUNCTUATIONS
        || text[index] in COMMA_PUNCTUATIONS
        || text[index] in ENUMERATION_PUNCTUATIONS
        || text[index] in COLON_PUNCTUATIONS
        || text[index] in DASH_PUNCTUATIONS
}

private fun isSelectionEndAtSentenceEndPunctuation(text: String, selectionEnd: Int): Boolean {
    // trailingEnd becomes −1 when everything before the end is whitespace; the index checks below
    // and in isSentenceEndPunctuationAt handle that.
    var trailingEnd = selectionEnd - 1
    while (trailingEnd >= 0 && text[trailingEnd].isWhitespace()) trailingEnd--

    // 完整句子的 end 可以停在末尾标点后、右引号后、句末标点前或行尾前。
    return isSentenceEndPunctuationAt(text, trailingEnd)
        || trailingEnd >= 0
        && !isPunctuationPartOfNumber(text, trailingEnd)
        && (text[trailingEnd] in COMMA_PUNCTUATIONS
            || text[trailingEnd] in ENUMERATION_PUNCTUATIONS
            || text[trailingEnd] in COLON_PUNCTUATIONS
            || text[trailingEnd] in DASH_PUNCTUATIONS)
        || trailingEnd >= 0
        && text[trailingEnd] in CLOSING_QUOTE_PUNCTUATIONS
        && run {
            // Example: in '说：“好。”', a selection ending after '”' walks back over closing quotes to
            // '。', so it counts as a sentence end.
            var quoteIndex = trailingEnd - 1
            while (quoteIndex >= 0 && text[quoteIndex] in CLOSING_QUOTE_PUNCTUATIONS) quoteIndex--
            isSentenceEndPunctuationAt(text, quoteIndex)
        }
        || isSentenceEndPunctuationAt(text, selectionEnd)
        || run {
            var i = selectionEnd
            // 跳过空白与引号后，到达行尾或文本末尾也算句末。
            while (i < text.length && text[i] != '\n' &&
                (text[i].isWhitespace() || quotePairOf(text[i]) != null)) i++
            i >= text.length || text[i] == '\n'
        }
}

/**
 * Returns the partner of a quote character. Straight quotes pair with themselves and non-quotes
 * give null, so callers also use it as an is-quote test.
 */
private fun quotePairOf(char: Char): Char? {
    return when (char) {
        '"' -> '"'
        '\'' -> '\''
        '“' -> '”'
        '”' -> '“'
        '‘' -> '’'
        '’' -> '‘'
        '「' -> '」'
        '」' -> '「'
        '『' -> '』'
        '』' -> '『'
        else -> null
    }
}

/**
 * Only checks that the character occurs in [start, end); nesting and order are ignored, and an
 * empty range gives false.
 */
private fun hasQuotePairIn(text: String, quote: Char, start: Int, end: Int): Boolean {
    return (start until end).any { text[it] == quote }
}

/**
 * 去掉范围两端在范围内找不到配对的引号（及其内侧的空白）。
 */
private fun trimUnpairedBoundaryQuotes(text: String, start: Int, end: Int): Pair<Int, Int> {
    var newStart = start
    var newEnd = end
    while (newStart < newEnd) {
        // A leading quote is kept when its partner appears anywhere later in the range. Example:
        // in '”乙。' the leading '”' has no '“' after it, so it and the spaces behind it are
        // dropped.
        val closeQuote = quotePairOf(text[newStart]) ?: break
        if (hasQuotePairIn(text, closeQuote, newStart + 1, newEnd)) break
        newStart++
        while (newStart < newEnd && text[newStart].isWhitespace() && text[newStart] != '\n') newStart++
    }
    while (newEnd > newStart) {
        // Mirrors the leading pass for a trailing quote, looking for its partner earlier in the
        // range.
        val openQuote = quotePairOf(text[newEnd - 1]) ?: break
        if (hasQuotePairIn(text, openQuote, newStart, newEnd - 1)) break
        newEnd--
        while (newEnd > newStart && text[newEnd - 1].isWhitespace() && text[newEnd - 1] != '\n') newEnd--
    }
    return newStart to newEnd
}

/**
 * Matches quotes with a stack. A quote whose partner is on top of the stack closes it, an opening
 * quote is pushed, and any other quote is an orphan closer. Example: '“甲”乙”' pops at the first '”'
 * and records the second as an orphan. Returns the unclosed openers in order and the orphan
 * closers.
 */
private fun scanUnmatchedQuotes(text: String, start: Int, end: Int): Pair<List<Int>, List<Int>> {
    val stack = ArrayDeque<Int>()
    val orphansClose = mutableListOf<Int>()
    var i = start
    while (i < end) {
        val char = text[i]
        val pair = quotePairOf(char)
        if (pair != null) {
            val top = stack.lastOrNull()
            when {
                top != null && text[top] == pair -> stack.removeLast()
                char in OPENING_QUOTE_PUNCTUATIONS -> stack.addLast(i)
                else -> orphansClose.add(i)
            }
        }
        i++
    }
    return stack.toList() to orphansClose
}

/**
 * Scans right on the same line for the expected quote. It returns null on reaching a line break,
 * sentence-end or colon punctuation, or the text end.
 */
private fun findQuoteRight(text: String, expected: Char, from: Int): Int? {
    var j = from
    while (j < text.length && text[j] != '\n' && !isSentenceBoundaryPunctuationAt(text, j)) {
        if (text[j] == expected) return j
        j++
    }
    return null
}

/**
 * Leftward mirror of findQuoteRight, starting at from and stopping at a line break or boundary
 * punctuation.
 */
private fun findQuoteLeft(text: String, expected: Char, from: Int): Int? {
    var j = from
    while (j >= 0 && text[j] != '\n' && !isSentenceBoundaryPunctuationAt(text, j)) {
        if (text[j] == expected) return j
        j--
    }
    return null
}

/**
 * 引号完整性保护。若选区片段中存在未配对的开/闭引号，向两侧扩大选区直至找到配对引号，
 * 并把闭引号后的句尾标点一并纳入；最多处理 8 轮。
 */
private fun completeQuotePairs(text: String, inStart: Int, inEnd: Int): Pair<Int, Int> {
    var start = inStart
    var end = inEnd
    // Each round rescans the current range. It closes the last unclosed opener first, then the
    // first orphan closer, and stops once both lists are empty or a partner cannot be found.
    repeat(8) {
        val (orphansOpen, orphansClose) = scanUnmatchedQuotes(text, start, end)
        val lastOpen = orphansOpen.lastOrNull()
        if (lastOpen != null) {
            val expectedClose = quotePairOf(text[lastOpen]) ?: return start to end
            val right = findQuoteRight(text, expectedClose, end) ?: return start to end
            // end moves past the closing quote and any sentence-end marks right after it, so
            // '“好”。' keeps its full stop.
            end = right + 1
            while (end < text.length && isSentenceEndPunctuationAt(text, end)) end++
            return@repeat
        }
        val firstCloseOrphan = orphansClose.firstOrNull()
        if (firstCloseOrphan != null) {
            val expectedOpen = quotePairOf(text[firstCloseOrphan]) ?: return start to end
            // The search starts just left of the range, so start moves onto the matching opening
            // quote.
            val left = findQuoteLeft(text, expectedOpen, start - 1) ?: return start to end
            start = left
            return@repeat
        }
        return start to end
    }
    return start to end
}

/**
 * Returns null for empty text, an empty selection or an empty final range; otherwise returns a
 * start-inclusive, end-exclusive range.
 */
private fun expandSelectionToFullSentence(text: String, selectionStart: Int, selectionEnd: Int): Pair<Int, Int>? {
    if (text.isEmpty()) return null

    var start = selectionStart.coerceIn(0, text.length)
    var end = selectionEnd.coerceIn(0, text.length)
    if (start >= end) return null

    while (start < end && text[start].isWhitespace()) start++
    if (start < end && isSentenceEndPunctuationAt(text, start)) {
        // A selection starting on sentence-end punctuation is moved past that run. If nothing else
        // was selected, the sentence that the punctuation closes is returned instead.
        var startAlreadySentenceEnd = start
        while (startAlreadySentenceEnd > 0 && isSentenceEndPunctuationAt(text, startAlreadySentenceEnd - 1)) startAlreadySentenceEnd--
        while (start < text.length && isSentenceEndPunctuationAt(text, start)) start++
        if (start >= end) {
            // Example: in '甲。乙丙。', selecting only the final '。' (4..5) walks back from '丙' to the
            // '。' at 1 and returns 2..5, '乙丙。'.
            val consumedEnd = start
            var newBoundaryStart = startAlreadySentenceEnd - 1
            // 向前找到上一个句末标点或换行。
            while (newBoundaryStart >= 0 && !isSentenceEndPunctuationAt(text, newBoundaryStart)) {
                if (text[newBoundaryStart] == '\n') break
                newBoundaryStart--
            }
            newBoundaryStart++
            while (newBoundaryStart < consumedEnd && text[newBoundaryStart].isWhitespace() && text[newBoundaryStart] != '\n') newBoundaryStart++
            val (bs, be) = trimUnpairedBoundaryQuotes(text, newBoundaryStart, consumedEnd)
            val (fs, fe) = completeQuotePairs(text, bs, be)
            return (if (fs < fe) fs to fe else null)
        }
    } else if (start < end && text[start] in COLON_PUNCTUATIONS && !isPunctuationPartOfNumber(text, start)) {
        // Starting on a non-numeric colon skips it, so the clause after the colon is the one
        // expanded.
        start++
    }

    // Walks back to the previous sentence-end or colon, or to a line break, and starts just after
    // it. Example: in '甲。乙丙。丁', selecting '丙' (3..4) stops at the '。' at 1, giving start 2.
    var lastSentenceEnd = start - 1
    while (lastSentenceEnd >= 0 && !isSentenceBoundaryPunctuationAt(text, lastSentenceEnd)) {
        if (text[lastSentenceEnd] == '\n') break
        lastSentenceEnd--
    }
    start = lastSentenceEnd + 1
    // A line break still under start is skipped when the boundary is followed by one, as when the
    // selection began on '。' in '甲。\n乙'.
    while (start < text.length && text[start].isWhitespace() && text[start] != '\n') start++
    if (start < text.length && text[start] == '\n') {
        // 跳过一个换行及其后的行内空白。
        start++
        while (start < text.length && text[start].isWhitespace() && text[start] != '\n') start++
    }
    // Trailing whitespace is dropped and sentence-end marks right after the selection are taken
    // in, so the '丙' example ends at 5, after '。'.
    while (end > start && text[end - 1].isWhitespace()) end--
    while (end < text.length && isSentenceEndPunctuationAt(text, end)) end++

    if (end <= start || !isSentenceEndPunctuationAt(text, end - 1)) {
        // When the range does not end right after a sentence-end mark, it grows to the next one,
        // taking the whole run, or stops at a line break or the text end.
        while (end < text.length && text[end] != '\n' && !isSentenceEndPunctuationAt(text, end)) end++
        if (end < text.length && isSentenceEndPunctuationAt(text, end)) {
            while (end < text.length && isSentenceEndPunctuationAt(text, end)) end++
        }
    }

    if (start >= end) return null
    // Quote repair runs last: unmatched edge quotes are trimmed first, then quotes opened or
    // closed inside the range are completed outward.
    val (fs, fe) = trimUnpairedBoundaryQuotes(text, start, end)
    val (fffs, fffe) = completeQuotePairs(text, fs, fe)
    return (if (fffs < fffe) fffs to fffe else null)
}
