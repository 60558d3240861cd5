/*
 * Handles touch on the advice text. A long press plays haptic feedback, stores the press position
 * and sets showCopyMenu, so the caller can open a copy menu there. A tap is turned into a
 * character offset through the stored text layout, and adviceQuoteAt maps that offset to a quote
 * using quoteRanges.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun PointerInputScope.detectDiagnoseAdviceTaps(
    hapticFeedback: HapticFeedback,
    copyPressOffset: MutableState<Offset>,
    showCopyMenu: MutableState<Boolean>,
    displayAdvice: String,
    quoteRanges: List<IntRange>,
    activeQuote: String,
    currentOnQuoteClick: State<((String) -> Unit)?>,
    adviceTextLayout: MutableState<TextLayoutResult?>
) {
    detectTapGestures(
        onLongPress = { pos ->
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            copyPressOffset.value = pos
            showCopyMenu.value = true
        },
        onTap = { pos ->
            val callback = currentOnQuoteClick.value ?: return@detectTapGestures
            val layout = adviceTextLayout.value ?: return@detectTapGestures
            val charOffset = layout.getOffsetForPosition(pos)
            val tappedQuote = adviceQuoteAt(charOffset, displayAdvice, quoteRanges) ?: return@detectTapGestures
            if (tappedQuote != activeQuote.trim()) callback(tappedQuote)
        }
    )
}
