package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.TimeUtils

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
    val context = LocalContext.current
    val manager = LocalClipboardManager.current
    val feedback = LocalHapticFeedback.current
    var isMenuOpen by remember { mutableStateOf(false) }
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    // Recomputed only when the selected version changes, not on every recomposition.
    val isSingleParagraphVersion = remember(version) { version != null && ParagraphSplitter.isSingleParagraphText(version.content) }
    // Restore is offered only for a version whose text is a single paragraph, that is not the last
    // (newest) entry, and only while the view model allows it.
    val canRestoreVersion = isSingleParagraphVersion && index != list.lastIndex && model.canRestoreParagraphHistoryVersion

    // Swiping between versions is only wired up in full-screen mode. The windowed card only gets a
    // minimum width.
    val cardModifier = if (fullScreen) {
        Modifier
            .fillMaxSize()
            .historySwipeGesture(model)
    } else {
        Modifier.widthIn(min = 432.dp)
    }

    Column(modifier = cardModifier) {
        // Loading is checked first, so a stale version is not shown while history reloads.
        when {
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
                    HistoryNavItem(
                        label = "前一版",
                        isPrevious = true,
                        enabled = index > 0,
                        onClick = { model.navigateToPreviousVersion() }
                    )
                    // index is zero-based, and the label shows it one-based, e.g. index 0 of 3
                    // reads as 1 / 3.
                    Text(
                        text = "第 ${index + 1} / ${list.size} 版",
                        style = MaterialTheme.typography.labelMedium
                    )
                    HistoryNavItem(
                        label = "后一版",
                        isPrevious = false,
                        enabled = index < list.lastIndex,
                        onClick = { model.navigateToNextVersion() }
                    )
                }

                val sourceLabel = paragraphVersionSourceLabel(version.source)
                // Shows the time alone when the source label is empty, otherwise "label · time".
                val subtitle = if (sourceLabel.isEmpty()) TimeUtils.formatDateTime(version.savedAt) else "$sourceLabel · ${TimeUtils.formatDateTime(version.savedAt)}"
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The list runs oldest to newest, so only the last entry gets the
                    // newest-version tag.
                    if (index == list.lastIndex) {
                        Text(
                            text = "最新版",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Text(
                        text = subtitle,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Spacer(Modifier.height(8.dp))

                // In full screen the text card takes at most the leftover height but can still
                // shrink to fit short text (fill = false).
                val contentModifier = Modifier
                    .fillMaxWidth()
                    .then(if (fullScreen) Modifier.weight(1f, fill = false) else Modifier)

                Surface(
                    modifier = contentModifier,
                    shape = RoundedCornerShape(8.dp),
                    color = LocalAppColors.current.infoCardBg
                ) {
                    // onClick is a no-op. Only a long press matters here, and it opens the menu.
                    // With indication = null, no ripple is drawn.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                translationX = swipeOffset
                                // Fades the text as it slides: every 600 px of offset removes full
                                // opacity, capped at 0.3. An offset of 120 gives alpha 0.8, and
                                // any offset of 180 or more in either direction stays at 0.7.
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
                                        // Runs on the Initial pass and never consumes, so it
                                        // records where the finger went down before the selection
                                        // container and long-click handler see the event, without
                                        // taking the gesture from them.
                                        awaitEachGesture {
                                            // requireUnconsumed = false still catches a down that
                                            // another handler has already consumed.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            pressOffset = down.position
                                            // Waits until every pointer is lifted, so each gesture
                                            // records only its first down position and later moves
                                            // do not overwrite it.
                                            do {
                                                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                                            } while (event.changes.any { it.pressed })
                                        }
                                    }
                            ) {
                                SelectionContainer {
                                    Text(
                                        version.content,
                                        style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface)
                                    )
                                }
                            }

                            if (isMenuOpen) {
                                // Read from the clipboard each time the menu opens. The two
                                // selection items appear only when the clipboard holds non-empty
                                // text.
                                val isTextSelected = manager.getText()?.text?.isNotEmpty() == true
                                val pressDp = with(LocalDensity.current) {
                                    // The press position is in pixels, while DropdownMenu takes
                                    // its offset in dp, so the menu opens near the finger.
                                    DpOffset(pressOffset.x.toDp(), pressOffset.y.toDp())
                                }

                                DropdownMenu(
                                    expanded = true,
                                    onDismissRequest = { isMenuOpen = false },
                                    offset = pressDp
                                ) {
                                    if (canRestoreVersion) {
                                        DropdownMenuItem(
                                            text = { Text("还原至此版本") },
                                            onClick = {
                                                model.restoreSelectedParagraphHistoryVersion()
                                                isMenuOpen = false
                                            },
                                            leadingIcon = { Icon(Icons.Default.Restore, null, modifier = Modifier.size(18.dp)) }
                                        )
                                    }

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
 * Previous/next control. isPrevious puts the chevron before the label, otherwise after it. When
 * disabled it ignores clicks and dims to 0.38 alpha.
 */
@Composable
private fun HistoryNavItem(
    label: String,
    isPrevious: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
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
 * Keyed on the index and version id, so the detector restarts with a fresh totalDrag whenever the
 * shown version changes.
 */
private fun Modifier.historySwipeGesture(viewModel: ArticleDetailViewModel): Modifier = pointerInput(viewModel.paragraphHistoryIndex, viewModel.selectedParagraphHistoryVersion?.historyVersionId) {
    // Pixels of net horizontal travel, summed over one drag. Dragging right past 120 goes to the
    // previous version and dragging left past 120 goes to the next. Anything shorter does nothing.
    val swipeThreshold = 120f
    var totalDrag = 0f
    detectHorizontalDragGestures(
        onDragStart = { totalDrag = 0f },
        onDragEnd = {
            if (totalDrag > swipeThreshold) {
                viewModel.navigateToPreviousVersion()
            } else if (totalDrag < -swipeThreshold) {
                viewModel.navigateToNextVersion()
            }
            totalDrag = 0f
        },
        onDragCancel = { totalDrag = 0f },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            totalDrag += dragAmount
        }
    )
}

/**
 * Maps a stored source code to its label. Any code outside 0–4 falls back to a generic
 * paragraph-version label.
 */
private fun paragraphVersionSourceLabel(source: Int): String = when (source) {
    0 -> "手动编辑"
    1 -> "还原版本"
    2 -> "AI 改写前"
    3 -> "AI 重写"
    4 -> "删除前"
    else -> "段落版本"
}
