/*
 * Routes pointer input on an article card to the tap detector. A long press goes to
 * LongPressHandler, which stores the press point and opens the delete menu. A plain tap goes to
 * TapOpenHandler, which opens the article only when it is clickable.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * Обрабатывает tap/long-press по карточке статьи.
 */
internal suspend fun PointerInputScope.detectArticleTaps(
    hapticFeedback: HapticFeedback,
    viewModel: RecentGeneratedViewModel,
    article: GeneratedArticle,
    pressOffset: MutableState<Offset>,
    showDeleteMenu: MutableState<Boolean>,
    isClickable: Boolean,
    openArticle: () -> Unit,
) {
    // Both handlers are built once per call. isClickable therefore stays as passed until this
    // function runs again.
    detectTapGestures(
        onLongPress = LongPressHandler(
            hapticFeedback = hapticFeedback,
            viewModel = viewModel,
            article = article,
            pressOffset = pressOffset,
            showDeleteMenu = showDeleteMenu,
        ),
        onTap = TapOpenHandler(isClickable = isClickable, openArticle = openArticle),
    )
}
