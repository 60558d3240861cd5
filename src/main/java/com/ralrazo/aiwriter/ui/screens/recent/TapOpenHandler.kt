package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.ui.geometry.Offset

/**
 * Обработчик tap жестов: открывает статью, только если она кликабельна.
 */
internal class TapOpenHandler(
    private val isClickable: Boolean,
    private val openArticle: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // isClickable is fixed at construction, so a tap on a non-clickable card does nothing.
        if (isClickable) openArticle()
    }
}
