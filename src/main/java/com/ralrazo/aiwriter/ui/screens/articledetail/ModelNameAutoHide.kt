package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.model.GeneratedArticle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Hides the model name after 2s when the article has one. */
internal suspend fun CoroutineScope.hideModelNameAfterDelay(
    article: GeneratedArticle,
    modelNameVisible: MutableState<Boolean>
) {
    // A blank model name skips the timer, so visibility stays as the caller set it.
    if (article.model.isBlank()) return
    delay(2000)
    modelNameVisible.value = false
}
