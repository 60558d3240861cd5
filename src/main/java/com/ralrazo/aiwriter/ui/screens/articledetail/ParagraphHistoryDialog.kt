/*
 * Renders the paragraph history dialog from state held in ArticleDetailViewModel. The entry
 * composable reads the visibility flag, version list, index and current version. It shows a
 * compact AlertDialog, or a full-screen Dialog once the title row's maximize mark sets a local
 * MutableState<Boolean>; dismissing the full-screen Dialog clears that flag again. Both modes draw
 * ParagraphHistoryDialogContent: previous/next navigation, a source-and-time subtitle and a
 * long-press menu for copy and restore, with horizontal swipes added in full-screen. Navigation,
 * dismissal and restore requests all go to the view model, and the restore confirmation is
 * composed after either mode. A separate BoxWithConstraints path locks line breaks per version and
 * sizes its box to the tallest version.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.unit.times
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.TimeUtils
import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.ralrazo.aiwriter.util.ToastHelper
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.ralrazo.aiwriter.ui.components.ChevronNavIcon
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog

// Lays out the body of the paragraph history dialog.
@Composable
internal fun ParagraphHistoryDialogBody(
    basePadding: Float,
    extraPadding: Float,
    spacingScale: Float,
    state: MutableState<Boolean>,
    model: ArticleDetailViewModel,
    list: List<ParagraphVersion>,
    selectedIndex: Int,
    selectedVersion: ParagraphVersion,
    contentHeight: Float,
) {
    // With the 1.2 scale passed by the full-screen entry, end padding is 12 × 0.2 = 2.4 dp and
    // button spacing 8 × 1.2 = 9.6 dp; spacingScale must be at least 1, since a negative value
    // makes Modifier.padding throw.
    val buttonEndPadding = 12f * (spacingScale - 1f)
    val buttonSpacing = 8f * spacingScale
    
    // The bottom padding adds the IME and navigation bar heights, passed in as raw dp numbers, so
    // the bottom button row stays above the keyboard and the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = (basePadding + extraPadding).dp)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "\u5386\u53f2\u7248\u672c", style = MaterialTheme.typography.titleMedium)
            // Clearing the flag makes ParagraphHistoryDialog recompose into the compact
            // AlertDialog; the view model's history state is left as it is.
            DialogRestoreButton(onClick = { state.value = false })
        }
        Spacer(modifier = Modifier.height(8.dp))
        // weight(1f) gives the content all height left after the title and button rows, which
        // keeps the bottom row pinned to the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // The final true selects full-screen mode, so the card fills this box and takes
            // swipes; contentHeight is received as swipeOffset, and the entry passes 0f, so the
            // text is not shifted.
            ParagraphHistoryDialogContent(model, list, selectedIndex, selectedVersion, contentHeight, true)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = buttonEndPadding.dp),
            horizontalArrangement = Arrangement.spacedBy(buttonSpacing.dp, androidx.compose.ui.Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closes the whole history dialog through the view model, not just full-screen mode.
            TextButton(
                onClick = { model.dismissParagraphHistoryDialog() },
                content = {
                    Text(text = "")
                }
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/** Title row of the history dialog with a button that maximizes the dialog. */
@Composable
private fun ParagraphHistoryTitleRow(state: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "历史版本",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // Sets the shared flag to true; ParagraphHistoryDialog then swaps the AlertDialog for the
        // full-screen Dialog on the next recomposition.
        DialogMaximizeButton({ state.value = true })
    }
}

/** Dialog body for the given version, with the last flag off. */
@Composable
private fun ParagraphHistoryDialogItem(
    model: ArticleDetailViewModel,
    versions: List<ParagraphVersion>,
    index: Int,
    version: ParagraphVersion,
    fontScale: Float
) = ParagraphHistoryDialogContent(
    model, versions, index, version,
    fontScale, false
)

/** Button that dismisses the paragraph history dialog. */
@Composable
private fun ParagraphHistoryCloseButton(model: ArticleDetailViewModel) {
    TextButton(
        onClick = { model.dismissParagraphHistoryDialog() }
    ) { Text("关闭") }
}

// Body of the paragraph history dialog: a loading indicator, an empty notice,
// or navigation between saved versions with the selected version's text.
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun ParagraphHistoryDialogContent(
    model: ArticleDetailViewModel,
    list: List<ParagraphVersion>,
    index: Int,
    version: ParagraphVersion?,
    swipeOffset: Float,
    fullScreen: Boolean
) {
    // Context, clipboard and haptics are read during composition because the menu's click lambdas
    // run outside it, where CompositionLocals cannot be read.
    val context = LocalContext.current
    val manager = LocalClipboardManager.current
    val feedback = LocalHapticFeedback.current
    // Menu visibility and the last press position are local to this call, so compact and
    // full-screen modes each start with a closed menu.
    var isMenuOpen by remember { mutableStateOf(false) }
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    // Keyed on version so the paragraph split check reruns only when the displayed version
    // changes; a null version counts as not single-paragraph.
    val isSingleParagraphVersion = remember(version) { version != null && ParagraphSplitter.isSingleParagraphText(version.content) }
    // Restore needs all three conditions: single-paragraph text, not the last index, and
    // permission from the view model. For example, with 3 versions, index 2 never offers restore.
    val canRestoreVersion = isSingleParagraphVersion && index != list.lastIndex && model.canRestoreParagraphHistoryVersion

    // Full-screen cards fill their box and respond to swipes; compact cards only get a 432 dp
    // minimum width and size their height to the content.
    val cardModifier = if (fullScreen) {
        Modifier
            .fillMaxSize()
            .historySwipeGesture(model)
    } else {
        Modifier.widthIn(min = 432.dp)
    }

    Column(modifier = cardModifier) {
        when {
            // Loading is checked first, so the spinner replaces any version that is still held
            // while the history loads.
            model.isParagraphHistoryLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            version == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("暂无历史版本", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Previous is disabled at index 0 and next at the last index, so these buttons
                    // never ask the view model to step past either end.
                    HistoryNavItem(
                        label = "前一版",
                        isPrevious = true,
                        enabled = index > 0,
                        onClick = { model.showPreviousParagraphHistoryVersion() }
                    )
                    // Shown 1-based: index 0 of a 4-item list reads as 1 / 4.
                    Text(
                        text = "第 ${index + 1} / ${list.size} 版",
                        style = MaterialTheme.typography.labelMedium
                    )
                    HistoryNavItem(
                        label = "后一版",
                        isPrevious = false,
                        enabled = index < list.lastIndex,
                        onClick = { model.showNextParagraphHistoryVersion() }
                    )
                }

                // The baseline source maps to an empty label, and then the subtitle is only the
                // formatted save time; any other source is joined to the time with a middle dot.
                val sourceLabel = paragraphVersionSourceLabel(version.source)
                val subtitle = if (sourceLabel.isEmpty()) TimeUtils.formatDateTime(version.savedAt) else "$sourceLabel · ${TimeUtils.formatDateTime(version.savedAt)}"
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The extra tag appears only for the last list entry, before the subtitle.
                    if (index == list.lastIndex) {
                        Text(
                            text = "最新版",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // weight(1f) with end alignment keeps the subtitle against the right edge
                    // whether or not the tag is present.
                    Text(
                        text = subtitle,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Spacer(Modifier.height(8.dp))

                // In full-screen, weight with fill = false lets the card grow with the text but
                // never past the height left in the column; compact mode simply wraps the text.
                val contentModifier = Modifier
                    .fillMaxWidth()
                    .then(if (fullScreen) Modifier.weight(1f, fill = false) else Modifier)

                Surface(
                    modifier = contentModifier,
                    shape = RoundedCornerShape(8.dp),
                    color = LocalAppColors.current.infoCardBg
                ) {
                    // The long press on this column opens the menu; the empty onClick and null
                    // indication mean taps do nothing and show no ripple.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                // Shifts the text sideways by swipeOffset pixels and fades it with
                                // distance.
                                translationX = swipeOffset
                                // Fade is |offset| / 600, capped at 0.3: 60 px gives alpha 0.9,
                                // and from 180 px on alpha stays at 0.7.
                                alpha = 1f - (kotlin.math.abs(swipeOffset) / 600f).coerceAtMost(0.3f)
                            }
                            .combinedClickable(
                                onClick = {},
                                onLongClick = { isMenuOpen = true },
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            )
                    ) {
                        Box {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                                    .pointerInput(Unit) {
                                        awaitEachGesture {
                                            // Records where each gesture starts, so the menu can
                                            // open near the finger; requireUnconsumed = false
                                            // still sees the down event if another handler
                                            // consumed it.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            pressOffset = down.position
                                            // Reading the Initial pass without consuming anything
                                            // leaves the events to the selection handling; the
                                            // loop only waits until every pointer is lifted before
                                            // the next gesture starts.
                                            do {
                                                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                                            } while (event.changes.any { it.pressed })
                                        }
                                    }
                            ) {
                                // SelectionContainer makes the version text selectable with the
                                // platform's selection gestures.
                                SelectionContainer {
                                    Text(
                                        version.content,
                                        style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface)
                                    )
                                }
                            }

                            if (isMenuOpen) {
                                // True when the system clipboard already holds non-empty text;
                                // clip data that is null counts as false. It is evaluated each
                                // time the open menu is composed.
                                val isTextSelected = manager.getText()?.text?.isNotEmpty() == true
                                // Converts the recorded pixel position, which is relative to the
                                // padded text box, into dp for the menu offset.
                                val pressDp = with(LocalDensity.current) {
                                    DpOffset(pressOffset.x.toDp(), pressOffset.y.toDp())
                                }

                                // The menu is composed only while open and always gets expanded =
                                // true, so dismissing removes it from composition.
                                DropdownMenu(
                                    expanded = true,
                                    onDismissRequest = { isMenuOpen = false },
                                    offset = pressDp
                                ) {
                                    // Restore hands the version text to the view model, and the
                                    // confirmation dialog composed by ParagraphHistoryDialog shows
                                    // when the view model raises its confirm flag.
                                    if (canRestoreVersion) {
                                        DropdownMenuItem(
                                            text = { Text("还原至此版本") },
                                            onClick = {
                                                model.requestRestoreParagraphHistoryVersion(version.content)
                                                isMenuOpen = false
                                            },
                                            leadingIcon = { Icon(Icons.Default.Restore, null, modifier = Modifier.size(18.dp)) }
                                        )
                                    }

                                    // Copying the full text is offered for every version,
                                    // including multi-paragraph ones that cannot be restored.
                                    DropdownMenuItem(
                                        text = { Text("复制全文") },
                                        onClick = {
                                            context.copyTextToClipboard(version.content)
                                            isMenuOpen = false
                                        },
                                        leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) }
                                    )

                                    if (isTextSelected) {
                                        DropdownMenuItem(
                                            text = { Text("复制选中") },
                                            onClick = {
                                                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                isMenuOpen = false
                                            },
                                            leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) }
                                        )
                                    }

                                    if (isTextSelected) {
                                        DropdownMenuItem(
                                            text = { Text("全选") },
                                            onClick = {
                                                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                isMenuOpen = false
                                            },
                                            leadingIcon = { Icon(Icons.Default.SelectAll, null, modifier = Modifier.size(18.dp)) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts the chevron before the label for the previous item and after it for the next one. A
 * disabled item ignores clicks and fades its icon and label to 38% alpha through contentColor.
 */
@Composable
private fun HistoryNavItem(
    label: String,
    isPrevious: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area includes the 4 by 2 dp padding around the
    // row.
    Surface(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isPrevious) {
                Icon(Icons.Default.ChevronLeft, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(4.dp))
            }
            Text(label, style = MaterialTheme.typography.labelMedium)
            if (!isPrevious) {
                Spacer(Modifier.size(4.dp))
                Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}




/**
 * Thin wrappers around MutableState reads and writes; a read during composition subscribes the
 * caller to later changes.
 */
private fun MutableState<Boolean>.isTrue(): Boolean = value

private fun MutableState<Boolean>.setEnabled(
    enabled: Boolean
) {
    value = enabled
}

private fun MutableState<Offset>.get(): Offset = value

private fun MutableState<Offset>.set(offset: Offset) {
    value = offset
}

/**
 * Forward to the same view model navigation calls that the swipe gesture and navigation items make
 * directly.
 */
private fun showPreviousVersion(model: ArticleDetailViewModel) {
    model.showPreviousParagraphHistoryVersion()
}

private fun showNextVersion(model: ArticleDetailViewModel) {
    model.showNextParagraphHistoryVersion()
}

// Lays out one paragraph history version inside a BoxWithConstraints.
@androidx.compose.runtime.Composable
private fun paragraphHistoryVersionContent(scale: Float,
    versions: List<ParagraphVersion>,
    version: ParagraphVersion,
    isLoading: Boolean,
    model: ArticleDetailViewModel,
    haptics: HapticFeedback,
    isExpanded: androidx.compose.runtime.MutableState<Offset>,
    selection: androidx.compose.runtime.MutableState<Boolean>,
    canCopy: Boolean,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    context: Context) {
    // BoxWithConstraints supplies the receiver whose constraints set the text width. Arguments go
    // by position: scale becomes lockedLineWidth, isLoading becomes isExpanded, the Offset state
    // becomes menuOffsetState and selection becomes menuExpanded.
    BoxWithConstraints {
        ParagraphHistoryBoxContent(scale, versions, version, isLoading, model, haptics,
            isExpanded, selection, canCopy, clipboard, context)
    }
}

// Padding around the version text inside the history box.
private val HistoryContentPadding = 8.dp

/**
 * Shows one version's text with line breaks fixed at lockedLineWidth, scaled so those fixed lines
 * fit the box width. The box height equals the tallest version's height under the current line
 * cap, so paging between versions never resizes it. The box also handles swipes that change the
 * version and a copy press that stores a position and opens the menu anchored there.
 */
@Composable
internal fun BoxWithConstraintsScope.ParagraphHistoryBoxContent(
    lockedLineWidth: Float,
    versions: List<ParagraphVersion>,
    currentDisplayedVersion: ParagraphVersion,
    isExpanded: Boolean,
    viewModel: ArticleDetailViewModel,
    haptic: HapticFeedback,
    menuOffsetState: MutableState<Offset>,
    menuExpanded: MutableState<Boolean>,
    isReadOnly: Boolean,
    clipboard: ClipboardManager,
    context: Context,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Width left for the text once the box padding and the editor's text padding are taken off.
    val contentHorizontalPadding = HistoryContentPadding * 2 + PARAGRAPH_TEXT_HORIZONTAL_PADDING * 2
    // Example: with maxWidth 1080 px and paddings totalling 64 px, lines get 1016 px;
    // coerceAtLeast(1) keeps the width positive when the box is narrower than its padding.
    val lineWidthPx = (constraints.maxWidth - with(density) { contentHorizontalPadding.roundToPx() }).coerceAtLeast(1)
    // Scale the text so lines locked at lockedLineWidth fit the available width, keeping a small margin.
    val availableWidth = lineWidthPx.toFloat()
    // Example: with 1000 px available and a locked width of 900 px, the margin is 0.005 × 1000 + 1
    // = 6 px and the scale is (1000 − 6) / 900 ≈ 1.104. A locked width of zero or less gives 1,
    // and the scale never drops below 0.1.
    val scaleToFit = ((availableWidth - (0.005f * availableWidth + 1f)) / lockedLineWidth)
        .takeIf { lockedLineWidth > 0f }
        ?.coerceAtLeast(0.1f)
        ?: 1f
    val baseStyle = LocalDetailBodyTextStyle.current
    // Font size, line height and letter spacing are multiplied by the same factor, so each locked
    // line scales uniformly.
    val scaledTextStyle = baseStyle.copy(
        fontSize = baseStyle.fontSize * scaleToFit,
        lineHeight = baseStyle.lineHeight * scaleToFit,
        letterSpacing = baseStyle.letterSpacing * scaleToFit,
    )

    // Every version is locked up front so switching versions never re-wraps the text.
    val lockedVersions = remember(versions, baseStyle, lockedLineWidth, textMeasurer) {
        // Each version is locked with the unscaled base style at lockedLineWidth, and the result
        // is drawn later with the scaled style; the list is rebuilt when versions, style, width or
        // measurer change.
        versions.map { it to textMeasurer.lockLineBreaks(AnnotatedString(it.content), baseStyle, lockedLineWidth) }
    }
    // Fallback lock when the displayed version is not in the list.
    val lockedVersion = lockedVersions.find { it.first === currentDisplayedVersion }?.second
        ?: textMeasurer.lockLineBreaks(AnnotatedString(currentDisplayedVersion.content), baseStyle, lockedLineWidth)

    // The box is as tall as the tallest version, so switching versions keeps the layout steady.
    val collapsedTextLines = 15
    // Collapsed mode measures at most 15 lines; expanded mode removes the cap, so the box grows to
    // the whole tallest version.
    val maxLines = if (isExpanded) Int.MAX_VALUE else collapsedTextLines
    // Each locked text is measured with the scaled style at the real line width, and the largest
    // pixel height is kept; an empty list gives 0, which leaves only the padding.
    val maxContentBoxHeight = remember(lockedVersions, lineWidthPx, scaledTextStyle, maxLines, textMeasurer) {
        lockedVersions.maxOfOrNull { (_, lv) ->
            textMeasurer.measure(
                text = lv.text,
                style = scaledTextStyle,
                maxLines = maxLines,
                constraints = Constraints(maxWidth = lineWidthPx),
            ).size.height
        } ?: 0
    }
    // Example: a tallest version of 600 px at density 2 is 300 dp, plus 8 dp above and below, for
    // 316 dp.
    val maxContentBoxHeightDp = with(density) { maxContentBoxHeight.toDp() } + 2 * HistoryContentPadding

    val contentText = currentDisplayedVersion.content
    // The fixed height keeps the box the same size across versions; text taller than it, such as
    // past 15 lines when collapsed, scrolls inside the column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxContentBoxHeightDp)
            .historySwipeGesture(viewModel)
            .pointerInput(contentText) {
                // Keyed on contentText, so the press detector restarts with fresh state when the
                // displayed text changes; it writes the press position and visibility into the two
                // menu states.
                detectCopyPress(haptic, menuOffsetState, menuExpanded)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the text instead of
        // staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(HistoryContentPadding),
        ) {
            // Draws the locked text rather than the raw content, with the same horizontal padding
            // that lineWidthPx subtracted, so the scaled lines fit the width they were fitted to.
            Text(
                text = lockedVersion.text,
                modifier = Modifier.fillMaxWidth().padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
                lineHeight = scaledTextStyle.lineHeight,
                style = scaledTextStyle,
            )
        }
        // Zero-size anchor placed at the requested menu position; the context menu opens from it.
        Box(modifier = Modifier.offset { menuOffsetFor(menuOffsetState, this) }.size(0.dp)) {
            val expanded = isMenuExpanded(menuExpanded)
            // The anchor's offset uses the stored pixel position, rounded to whole pixels, with no
            // density conversion.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { dismissMenu(menuExpanded) },
                containerColor = LocalAppColors.current.menuBg,
                // No tonal elevation, so the menu surface keeps exactly the menuBg color.
                tonalElevation = 0.dp,
            ) {
                // isReadOnly is passed as canRestore, so the restore item appears only when it is
                // true; items close the menu through the same menuExpanded state that opens it.
                historyMenuItems(isReadOnly, viewModel, currentDisplayedVersion, clipboard, context, menuExpanded)
            }
        }
    }
}

/**
 * Source codes checked by paragraphVersionSourceLabel; any code not matched there, including
 * unknown ones, falls through to the last label.
 */
private const val PARAGRAPH_VERSION_SOURCE_AI_GENERATED = 1
private const val PARAGRAPH_VERSION_SOURCE_MANUAL_RESTORE = 3
/**
 * Net horizontal drag needed to change version, converted to pixels inside the gesture.
 */
private val HistorySwipeThreshold = 48.dp

/**
 * Rounds both coordinates of the stored offset to the nearest pixel; the Density receiver takes no
 * part in the result.
 */
private fun Density.swipeIntOffset(state: MutableState<Offset>): IntOffset {
    return IntOffset(swipeOffset(state).x.roundToInt(), swipeOffset(state).y.roundToInt())
}

private fun hideMenu(state: MutableState<Boolean>) {
    setMenuVisible(state, false)
}

/**
 * Restore is listed only when canRestore is true, while copy is always listed. Each click first
 * writes false to the shared menu state and then acts. The lambdas are remembered on their inputs,
 * so recompositions with the same model, version, clipboard and context reuse them.
 */
@Composable
private fun ColumnScope.historyMenuItems(
    canRestore: Boolean,
    model: ArticleDetailViewModel,
    version: ParagraphVersion,
    manager: ClipboardManager,
    context: Context,
    state: MutableState<Boolean>
) {
    if (canRestore) {
        val onRestore = remember(model, version) {
            {
                setMenuVisible(state, false)
                model.requestRestoreParagraphHistoryVersion(version.content)
            }
        }
        DropdownMenuItem(
            text = { Text("恢复到编辑") },
            onClick = onRestore
        )
    }
    val onCopy = remember(manager, version, context) {
        {
            setMenuVisible(state, false)
            // Puts the whole version text on the clipboard and then shows a toast.
            manager.setText(AnnotatedString(version.content))
            ToastHelper.show(context, "本版内容已复制")
        }
    }
    DropdownMenuItem(
        text = { Text("复制本版") },
        onClick = onCopy
    )
}

// Swiping left past the threshold shows the next version, swiping right the previous one.
private fun Modifier.historySwipeGesture(viewModel: ArticleDetailViewModel): Modifier {
    // Keyed on the view model, so the detector and its running total survive recompositions.
    // Example: with a 48 dp threshold at density 3 (144 px), a −150 px drag shows the next
    // version, +150 px the previous one, and −100 px does nothing.
    return this.pointerInput(viewModel) {
        // The threshold is computed once when the gesture coroutine starts, at the density of this
        // pointer input scope.
        val threshold = HistorySwipeThreshold.toPx()
        var totalDrag = 0f
        // totalDrag sums every drag delta and is reset on start, end and cancel, so each gesture
        // is judged only on its own net movement.
        detectHorizontalDragGestures(
            onDragStart = {
                totalDrag = 0f
            },
            onDragEnd = {
                if (totalDrag <= -threshold) {
                    viewModel.showNextParagraphHistoryVersion()
                } else if (totalDrag >= threshold) {
                    viewModel.showPreviousParagraphHistoryVersion()
                }
                totalDrag = 0f
            },
            onDragCancel = {
                totalDrag = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                totalDrag += dragAmount
            }
        )
    }
}

/**
 * Human-readable label for the source of a paragraph version.
 * Source 2 has no label.
 */
private fun paragraphVersionSourceLabel(source: Int): String = when (source) {
    PARAGRAPH_VERSION_SOURCE_AI_GENERATED -> "采纳生成"
    ParagraphVersion.SOURCE_BASELINE -> ""
    PARAGRAPH_VERSION_SOURCE_MANUAL_RESTORE -> "手动恢复"
    else -> "手动保存"
}


/**
 * A 28 dp touch box with no ripple holds a 10 dp drawn mark: one corner at the top right and a
 * second at the bottom left, inset by 3 dp, each with 4.8 dp legs and 1.5 dp strokes.
 */
@Composable
private fun DialogMaximizeButton(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .size(28.dp)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        Canvas(modifier = Modifier.size(10.dp)) {
            val stroke = 1.5f.dp.toPx()
            val leg = 4.8f.dp.toPx()
            // ⌐ topright
            drawLine(lineColor, Offset(size.width, 0f), Offset(size.width - leg, 0f), stroke)
            drawLine(lineColor, Offset(size.width, 0f), Offset(size.width, leg), stroke)
            // ∟ bottomleft
            drawLine(
                lineColor,
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx()),
                Offset(3f.dp.toPx() + leg, size.height - 3f.dp.toPx()),
                stroke,
            )
            drawLine(
                lineColor,
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx()),
                Offset(3f.dp.toPx(), size.height - 3f.dp.toPx() - leg),
                stroke,
            )
        }
    }
}

/**
 * Same 28 dp rippleless touch box as the maximize mark. Two corners start near the 10 dp canvas
 * centre, one at (5.7, 4.3) dp running right and up and one at (4.3, 5.7) dp running left and
 * down, so their legs point away from the middle.
 */
@Composable
private fun DialogRestoreButton(onClick: () -> Unit) {
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(10.dp)) {
            val strokeWidth = 1.8.dp.toPx()
            val len = 4.8.dp.toPx()

            // Draws an L-shaped mark: one horizontal and one vertical stroke from the start point
            fun cornerMark(startX: Float, startY: Float, signX: Float, signY: Float) {
                drawLine(
                    color = lineColor,
                    start = Offset(startX, startY),
                    end = Offset(startX + signX * len, startY),
                    strokeWidth = strokeWidth
                )
                drawLine(
                    color = lineColor,
                    start = Offset(startX, startY),
                    end = Offset(startX, startY + signY * len),
                    strokeWidth = strokeWidth
                )
            }

            cornerMark(
                startX = 5.7.dp.toPx(),
                startY = 4.3.dp.toPx(),
                signX = 1f,
                signY = -1f
            )
            cornerMark(
                startX = 4.3.dp.toPx(),
                startY = 5.7.dp.toPx(),
                signX = -1f,
                signY = 1f
            )
        }
    }
}

@Composable
private fun RestoreVersionConfirmDialog(
    model: ArticleDetailViewModel
) {
    // Shown only while the view model's confirm flag is set. During a restore, both buttons are
    // disabled and the confirm label changes, so a second confirm or a cancel from the buttons
    // cannot happen midway.
    if (!model.showRestoreParagraphHistoryConfirm) return
    val isRestoring = model.isRestoringParagraphHistoryVersion
    AlertDialog(
        onDismissRequest = { model.dismissRestoreParagraphHistoryConfirm() },
        confirmButton = {
            TextButton(
                onClick = { model.confirmRestoreParagraphHistoryVersion() },
                enabled = !isRestoring,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                Text(if (isRestoring) "\u6062\u590d\u4e2d\u2026" else "\u6062\u590d")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { model.dismissRestoreParagraphHistoryConfirm() },
                enabled = !isRestoring,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                Text("\u53d6\u6d88")
            }
        },
        title = { Text("\u6062\u590d\u7248\u672c") },
        text = {
            Text(
                text = "\u6062\u590d\u540e\u8be5\u6bb5\u5185\u5bb9\u5c06\u66ff\u6362\u4e3a\u6240\u9009\u7248\u672c\uff0c\u5e76\u53ef\u5728\u64a4\u9500\u6b65\u9aa4\u4e2d\u56de\u9000\u3002"
            )
        }
    )
}

/**
 * The density parameter is not used; the stored offset is taken as pixels and rounded to the
 * nearest whole pixel.
 */
private fun menuOffsetFor(state: MutableState<Offset>, density: Density): IntOffset =
    IntOffset(state.value.x.roundToInt(), state.value.y.roundToInt())

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun dismissMenu(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Shared setter the menu items use to close the menu before acting.
 */
private fun setMenuVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun swipeOffset(state: MutableState<Offset>): Offset = state.value

/**
 * 段落历史版本对话框入口：紧凑时为 AlertDialog（标题、版本内容、关闭），最大化后为全屏 Dialog；
 * 恢复前的确认框在两种模式下都可弹出。
 */
@Composable
fun ParagraphHistoryDialog(viewModel: ArticleDetailViewModel) {
    if (!viewModel.showParagraphHistoryDialog) return
    // Created after the early return, so this state is dropped whenever the dialog hides and each
    // opening starts in compact mode.
    val isFullScreen = remember { mutableStateOf(false) }
    val versions = viewModel.paragraphHistoryVersions
    val index = viewModel.paragraphHistoryIndex
    val version = viewModel.paragraphHistoryCurrentVersion
    val density = LocalDensity.current
    // Full-screen needs a non-null version; with a null version, the compact dialog shows even if
    // the flag is set.
    if (isFullScreen.value && version != null) {
        // IME and navigation bar bottom insets are converted to dp, and their raw numbers go to
        // the body, which adds them as bottom padding.
        val imeDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        val navBarDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        // Back leaves full-screen for the compact dialog instead of closing the history; outside
        // taps are ignored, and the platform width limit is off so the surface can fill the
        // window.
        Dialog(
            onDismissRequest = { isFullScreen.value = false },
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = LocalAppColors.current.dialogBg
            ) {
                // Passes a spacing scale of 1.2 and a swipe offset of 0f.
                ParagraphHistoryDialogBody(imeDp.value, navBarDp.value, 1.2f, isFullScreen, viewModel, versions, index, version, 0f)
            }
        }
    } else {
        // In compact form, an outside tap or back closes the whole history through the view model.
        AlertDialog(
            onDismissRequest = { viewModel.dismissParagraphHistoryDialog() },
            confirmButton = { ParagraphHistoryCloseButton(viewModel) },
            title = { ParagraphHistoryTitleRow(isFullScreen) },
            text = { ParagraphHistoryDialogContent(viewModel, versions, index, version, 1f, false) }
        )
    }
    // Composed after both branches, so the confirmation can appear over either mode.
    RestoreVersionConfirmDialog(viewModel)
}
