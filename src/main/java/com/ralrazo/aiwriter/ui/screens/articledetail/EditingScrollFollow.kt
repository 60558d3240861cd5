/*
 * Scrolls the article so the paragraph being edited stays in view while the keyboard opens.
 * followEditingScroll first waits for layout to report the edit block and for the IME inset to
 * appear. It then asks scrollTargetForEditBlock for a target on each frame and scrolls there.
 * Positions arrive through MutableState fields that layout code fills in: block offsets are
 * relative to boxLayoutY, and cursor offsets are relative to the block top.
 * EditingScrollSuppressor.suppressed is set while following and cleared when editing is inactive,
 * when a wait times out, or when editing stops mid-loop.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Keeps the edited block, or its cursor, in view while the keyboard settles after paragraph editing starts.
 */
suspend fun CoroutineScope.followEditingScroll(
    viewModel: ArticleDetailViewModel,
    scrollState: ScrollState,
    imeInsets: WindowInsets,
    editScrollDensity: Density,
    editBlockTopY: MutableState<Float>,
    editBlockBottomY: MutableState<Float>,
    editBlockMeasured: MutableState<Boolean>,
    editCursorTopY: MutableState<Float>,
    editCursorBottomY: MutableState<Float>,
    editEntryScrollDone: MutableState<Boolean>,
    editScrollSlack: Float,
    boxLayoutY: MutableState<Float>
) {
    // Outside editing, all tracking state is reset so the next session starts unmeasured; the
    // cursor bounds become -1 because scrollTargetForEditBlock treats negative cursor values as
    // not measured.
    if (!viewModel.isParagraphEditActive) {
        EditingScrollSuppressor.suppressed = false
        editBlockTopY.value = 0f
        editBlockBottomY.value = 0f
        editBlockMeasured.value = false
        editCursorTopY.value = -1f
        editCursorBottomY.value = -1f
        editEntryScrollDone.value = false
        return
    }
    EditingScrollSuppressor.suppressed = true
    val measured = withTimeoutOrNull(1000L) {
        awaitEditBlockMeasured(editBlockMeasured)
    }
    // A null result, as on the 1000 ms timeout, abandons the follow and releases the suppressor.
    if (measured == null) {
        EditingScrollSuppressor.suppressed = false
        return
    }
    val imeReady = withTimeoutOrNull(1200L) {
        awaitImeVisible(imeInsets, editScrollDensity)
    }
    if (imeReady == null) {
        EditingScrollSuppressor.suppressed = false
        return
    }
    // settleFrames counts consecutive frames with an unchanged IME bottom inset; tailFrames stays
    // -1 until the inset settles and then counts down extra frames.
    var settleFrames = 0
    var lastImePx = -1
    var tailFrames = -1
    // At most 80 frames run, one per withFrameNanos, so the loop ends even if the inset never
    // settles.
    repeat(80) {
        if (!viewModel.isParagraphEditActive) {
            EditingScrollSuppressor.suppressed = false
            return
        }
        val target = scrollTargetForEditBlock(
            scrollState,
            editScrollSlack,
            boxLayoutY,
            editBlockTopY,
            editBlockBottomY,
            editCursorTopY,
            editCursorBottomY
        )
        // Gaps of 2 px or less are ignored, so rounding the Float target does not cause a scroll
        // on every frame.
        if (target != null && abs(target.toInt() - scrollState.value) > 2) {
            try {
                scrollState.scrollTo(target.toInt())
            } catch (e: CancellationException) {
                // A cancelled scrollTo is swallowed while this coroutine is still active; if the
                // coroutine itself was cancelled, the exception is rethrown.
                if (!isActive) throw e
            }
        }
        val imePx = imeInsets.getBottom(editScrollDensity)
        if (imePx == lastImePx) {
            settleFrames++
        } else {
            lastImePx = imePx
            settleFrames = 0
        }
        // Example: the fourth frame with the same inset sets tailFrames to 2, and the next two
        // frames still scroll before the second one marks entry done.
        if (tailFrames >= 0) {
            tailFrames--
            if (tailFrames <= 0) {
                editEntryScrollDone.value = true
                return
            }
        } else if (settleFrames >= 3) {
            tailFrames = 2
        }
        withFrameNanos { }
    }
    // Entry is also marked done if the 80 frames run out first.
    editEntryScrollDone.value = true
}

/**
 * Returns an absolute scroll offset that places the block, or the cursor when the block is too
 * tall, inside the viewport with editScrollSlack margin, or null when no scroll is needed.
 */
private fun scrollTargetForEditBlock(
    scrollState: ScrollState,
    editScrollSlack: Float,
    boxLayoutY: MutableState<Float>,
    editBlockTopY: MutableState<Float>,
    editBlockBottomY: MutableState<Float>,
    editCursorTopY: MutableState<Float>,
    editCursorBottomY: MutableState<Float>
): Float? {
    val blockTop = boxLayoutY.value + editBlockTopY.value
    val blockBottom = boxLayoutY.value + editBlockBottomY.value
    val cursorTop = editCursorTopY.value + blockTop
    val cursorBottom = editCursorBottomY.value + blockTop
    val scrollValue = scrollState.value.toFloat()
    val scrollEnd = scrollValue + scrollState.viewportSize.toFloat()
    val cursorMeasured = editCursorTopY.value >= 0f &&
        editCursorBottomY.value >= 0f

    val blockHeight = blockBottom - blockTop
    val viewport = scrollState.viewportSize.toFloat()
    // Example: with a viewport of 1000 and slack of 40, the block fits only if it is at most 920
    // px tall.
    val fitsViewport = blockHeight <= viewport - 2f * editScrollSlack

    if (fitsViewport) {
        // Example: blockBottom 1500 with slack 40 and viewport 1000 gives a target of 540, which
        // puts the bottom 40 px above the viewport end.
        return when {
            blockTop < scrollValue -> blockTop - editScrollSlack
            blockBottom > scrollEnd - editScrollSlack -> blockBottom + editScrollSlack - viewport
            else -> null
        }
    }
    // For a tall block only a measured cursor is followed; without one, no scroll happens.
    return when {
        cursorMeasured && cursorTop < scrollValue -> cursorTop - editScrollSlack
        cursorMeasured && cursorBottom > scrollEnd - editScrollSlack ->
            cursorBottom + editScrollSlack - viewport
        else -> null
    }
}
