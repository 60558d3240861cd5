package com.ralrazo.aiwriter.ui.screens.recent

/** Открывает статью, только если она кликабельна. */
internal class OpenArticleIfClickable(
    private val isClickable: Boolean,
    private val openArticle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Same rule as TapOpenHandler, for callers that have no tap offset.
        if (isClickable) openArticle()
    }
}
