/*
 * On a long press, gives haptic feedback, marks this article as focused in the view model and
 * opens the delete menu at the press point. PressOffsetToIntOffset later reads that stored point.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/** Обработчик long-press: haptic, фокус и открытие меню удаления в координатах нажатия. */
internal class LongPressHandler(
    private val hapticFeedback: HapticFeedback,
    private val viewModel: RecentGeneratedViewModel,
    private val article: GeneratedArticle,
    private val pressOffset: MutableState<Offset>,
    private val showDeleteMenu: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.focusedId = article.id
        // The offset comes from detectTapGestures, so it is in pixels, local to the card's pointer
        // input area.
        pressOffset.value = offset
        showDeleteMenu.value = true
    }
}
