package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Scroll the screen so the cursor (where you're typing) is in view. */
private suspend fun CoroutineScope.scrollCursorIntoView(
    dialogImeBottom: Dp,
    dialogImeInsets: WindowInsets,
    dialogDensity: Density,
    fullscreenScrollState: androidx.compose.foundation.ScrollState,
    lastHandledImeDp: MutableFloatState,
    layoutResult: MutableState<TextLayoutResult?>,
    textFieldValue: MutableState<TextFieldValue>,
) {
    if (dialogImeBottom <= 0.dp) {
        // Keyboard dismissed → forget the IME size so the next appearance waits for it to settle.
        lastHandledImeDp.floatValue = 0f
        return
    }

    // Wait for the IME to reach its rest height before reading the cursor's position, so it is
    // measured against a layout the keyboard is no longer resizing.
    val sameHeightAsBefore = lastHandledImeDp.floatValue == dialogImeBottom.value
    lastHandledImeDp.floatValue = dialogImeBottom.value
    if (sameHeightAsBefore) {
        // The height was already handled — just wait one frame for a finished layout.
        withFrameNanos { }
    } else {
        // Poll the IME height every 32 ms until it has stopped changing (three unchanged
        // readings in a row), giving up after 40 polls.
        var lastImeBottom = -1
        // The wait ends after 3 equal readings, e.g. heights 300, 600, 600, 600, 600.
        var stableTicks = 0
        repeat(40) {
            // This only ends the current iteration. The remaining iterations skip straight here
            // without delay. Worst case: 40 × 32 ms = 1280 ms.
            if (stableTicks >= 3) return@repeat
            val imeBottom = dialogImeInsets.getBottom(dialogDensity)
            if (imeBottom == lastImeBottom) {
                stableTicks++
            } else {
                stableTicks = 0
                lastImeBottom = imeBottom
            }
            delay(32)
        }
    }

    // No text layout yet, so there is nothing to measure.
    val layout = layoutResult.value ?: return
    val scrollState = fullscreenScrollState
    val viewportPx = scrollState.viewportSize.toFloat()
    // The viewport is not measured yet.
    if (viewportPx <= 0f) return

    // Clamped so a selection ahead of the laid-out text stays in range for getCursorRect.
    val cursorOffset = textFieldValue.value.selection.start
        .coerceIn(0, layout.layoutInput.text.length)
    val cursorRect = layout.getCursorRect(cursorOffset)
    // 12.dp margin kept between the cursor and the viewport edges.
    val paddingPx = with(dialogDensity) { 12.dp.toPx() }
    // Below the cursor, reserve the height of the cursor's own line on top of the margin so the
    // whole line stays visible.
    val lineIndex = layout.getLineForOffset(cursorOffset)
    val lineHeightPx = layout.getLineBottom(lineIndex) - layout.getLineTop(lineIndex)
    val bottomBufferPx = paddingPx + lineHeightPx
    val scrolled = scrollState.value.toFloat()
    val visibleBottom = scrolled + viewportPx

    val target = when {
        // Cursor above the view: the line is placed padding below the top. E.g. scrolled 500, top
        // 480, padding 24 gives 456.
        cursorRect.top < scrolled -> (cursorRect.top - paddingPx).toInt().coerceAtLeast(0)
        cursorRect.bottom > visibleBottom - bottomBufferPx ->
            (cursorRect.bottom + bottomBufferPx - viewportPx).toInt()
        else -> -1
    }
    // -1 means the cursor is already in view.
    if (target >= 0) scrollState.animateScrollTo(target)
}
