/*
 * Long-press callback for an article card that gives haptic feedback, focuses the article in the
 * view model, fixes the last pressed position as the menu offset and opens the delete menu.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Handles long-press actions on an article card.
 */
internal class LongPressAction(
    private val hapticFeedback: HapticFeedback,
    private val viewModel: GeneratedArticleViewModel,
    private val article: GeneratedArticle,
    private val pressPosition: MutableState<Offset>,
    private val pressOffset: MutableState<Offset>,
    private val showDeleteMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.focusedId = article.id
        // The position is copied here, so later writes to pressPosition do not move the menu
        // position held in pressOffset.
        pressOffset.value = pressPosition.value
        showDeleteMenu.value = true
    }
}
