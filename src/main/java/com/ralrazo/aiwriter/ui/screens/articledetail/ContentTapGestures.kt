/*
 * Turns gestures on the article body into paragraph actions. A double-tap opens regeneration for a
 * normal paragraph. A long-press selects a paragraph and opens the content menu after a history
 * lookup. A single tap clears the selection and highlights. Each handler hit-tests the press y
 * against paragraphBounds, which maps display index to a (top, height) pair. Display indices are
 * converted to original-paragraph indices by skipping New items. Every gesture bumps
 * contentMenuRequestSeq, so a history lookup started by an earlier long-press carries a number
 * that no longer matches the live counter.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-press menu, double-tap paragraph regenerate, tap-to-clear.
 */
internal suspend fun PointerInputScope.detectContentTaps(
    model: ArticleDetailViewModel,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    displayItems: List<ParaDisplayItem>,
    context: Context,
    contentMenuRequestSeq: MutableState<Int>,
    selectedParagraphIndex: MutableState<Int>,
    showContentMenu: MutableState<Boolean>,
    scrollState: ScrollState,
    boxLayoutY: MutableState<Float>,
    density: Density,
    insertModeScrollRemainder: MutableState<Float>,
    hapticFeedback: HapticFeedback,
    scope: CoroutineScope,
    contentPressOffset: MutableState<Offset>,
    contentMenuHasHistory: MutableState<Boolean>,
    failureHighlightCleared: MutableState<Boolean>,
) {
    // Because onDoubleTap is supplied, detectTapGestures delivers onTap only after the double-tap
    // timeout passes without a second tap.
    detectTapGestures(
        onDoubleTap = { offset ->
            contentMenuRequestSeq.value += 1
            if (model.isParagraphEditActive) {
                // While a paragraph edit is active, a double-tap only asks to leave edit mode and
                // never opens regeneration.
                model.requestExitParagraphEdit()
                // Returning here also skips the insert-mode exit below, so edit mode is always
                // left first.
                return@detectTapGestures
            }
            if (model.isInsertParagraphMode) {
                // In insert mode, a double-tap behaves like a plain tap. It drops the selection,
                // menu and saved highlight, then leaves the mode.
                selectedParagraphIndex.value = -1
                showContentMenu.value = false
                model.clearSavedParagraphHighlight()
                // The range is half-open, with top inclusive and bottom exclusive. For bounds
                // (100f, 50f), y = 150f misses this paragraph and falls to the one starting there.
                val tappedIdx = paragraphBounds.entries.firstOrNull { (_, bounds) ->
                    offset.y >= bounds.first && offset.y < bounds.first + bounds.second
                }?.key
                // Scroll compensation runs before exitInsertParagraphMode. It is anchored on the
                // tapped paragraph, or on the paragraph at the viewport top when the tap hits no
                // paragraph.
                compensateInsertModeScroll(
                    viewModel = model,
                    density = density,
                    scrollState = scrollState,
                    insertModeScrollRemainder = insertModeScrollRemainder,
                    anchorParagraphIndex = tappedIdx ?: viewportTopParagraphIndex(
                        scrollState,
                        paragraphBounds,
                        boxLayoutY,
                    ),
                    entering = false,
                )
                model.exitInsertParagraphMode()
                return@detectTapGestures
            }
            val idx = paragraphBounds.entries.firstOrNull { (_, bounds) ->
                offset.y >= bounds.first && offset.y < bounds.first + bounds.second
            }?.key
            if (idx != null && displayItems.getOrNull(idx)?.type == ParaDisplayType.Normal) {
                // Tapping a different paragraph clears the old selection first. If a guard below
                // then returns early, nothing stays selected.
                if (selectedParagraphIndex.value != idx) selectedParagraphIndex.value = -1
                // Counts the non-New items before idx to get the paragraph's original index. For
                // types [Normal, New, Normal] and idx 2, orig is 1.
                val orig = displayItems.take(idx).count { it.type != ParaDisplayType.New }
                // The saved highlight survives only when the tapped paragraph is one of the
                // highlighted ones.
                if (orig !in model.savedParagraphHighlightIndices) model.clearSavedParagraphHighlight()
                // Regeneration is refused while a pending alternative is still unresolved.
                if (model.hasPendingParagraph && !model.pendingResolved) {
                    ToastHelper.show(context, "请先确认待选内容")
                    return@detectTapGestures
                }
                // Regeneration is also refused while an earlier paragraph request is still
                // awaiting its result.
                if (model.isAwaitingParagraphResult) {
                    ToastHelper.show(context, "正在生成文本，请稍候")
                    return@detectTapGestures
                }
                selectedParagraphIndex.value = idx
                showContentMenu.value = false
                // Passes the tapped text, every display text and the display index, not the
                // original index.
                model.showParagraphRegenerate(displayItems[idx].text, displayItems.map { it.text }, idx)
            }
        },
        onLongPress = { offset ->
            paragraphBounds.entries.firstOrNull { (_, bounds) ->
                val (top, height) = bounds
                offset.y >= top && offset.y < top + height
            }?.key?.let { idx ->
                if (displayItems.getOrNull(idx)?.type == ParaDisplayType.Normal) {
                    // Long-press uses the same display-to-original conversion as double-tap.
                    val origIdx = displayItems.take(idx).count { it.type != ParaDisplayType.New }
                    // A long-press on a paragraph that is currently being edited is ignored, with
                    // no haptic feedback.
                    if (model.isParagraphEditActive && origIdx in model.editTargetParagraphIndices) {
                        return@detectTapGestures
                    }
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    selectedParagraphIndex.value = idx
                    if (origIdx !in model.savedParagraphHighlightIndices) model.clearSavedParagraphHighlight()
                    contentPressOffset.value = offset
                    // Bumping and then capturing the counter tags this request, and any later
                    // gesture changes the live value.
                    contentMenuRequestSeq.value += 1
                    val seq = contentMenuRequestSeq.value
                    val selectedParaText = displayItems[idx].text
                    // The history lookup runs asynchronously. Whether the menu opens, and with
                    // what history flag, is set inside applyParagraphHistoryState.
                    scope.launch {
                        applyParagraphHistoryState(
                            viewModel = model,
                            requestText = selectedParaText,
                            requestSeq = seq,
                            contentMenuRequestSeq = contentMenuRequestSeq,
                            contentMenuHasHistory = contentMenuHasHistory,
                            showContentMenu = showContentMenu,
                        )
                    }
                }
            }
        },
        onTap = { offset ->
            contentMenuRequestSeq.value += 1
            if (model.isParagraphEditActive) return@detectTapGestures
            selectedParagraphIndex.value = -1
            showContentMenu.value = false
            model.clearSavedParagraphHighlight()
            failureHighlightCleared.value = true
            if (model.isInsertParagraphMode) {
                // Same half-open hit test as double-tap. Selection state has already been cleared
                // above.
                val tappedIdx = paragraphBounds.entries.firstOrNull { (_, bounds) ->
                    offset.y >= bounds.first && offset.y < bounds.first + bounds.second
                }?.key
                compensateInsertModeScroll(
                    viewModel = model,
                    density = density,
                    scrollState = scrollState,
                    insertModeScrollRemainder = insertModeScrollRemainder,
                    anchorParagraphIndex = tappedIdx ?: viewportTopParagraphIndex(
                        scrollState,
                        paragraphBounds,
                        boxLayoutY,
                    ),
                    entering = false,
                )
                // Insert mode ends only after the scroll has been compensated against the anchor
                // paragraph.
                model.exitInsertParagraphMode()
            }
        },
    )
}
