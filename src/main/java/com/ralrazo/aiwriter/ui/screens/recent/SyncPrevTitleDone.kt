/*
 * Each time it is invoked, copies titleDone from the article captured at construction into
 * prevTitleDone.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/** Синхронизирует внутренний снимок `titleDone` статьи. */
internal class SyncPrevTitleDone(
    private val article: GeneratedArticle,
    private val prevTitleDone: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        prevTitleDone.value = article.titleDone
    }
}
