package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.DisposableEffectResult

// Lifts the editing scroll suppression and stops waiting for a paragraph result
// when the effect leaves composition.
internal class ParagraphResultDisposable(
    private val viewModel: ArticleDetailViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Reset here so editing scroll is not left suppressed after this effect ends.
        EditingScrollSuppressor.suppressed = false
        viewModel.endAwaitingParagraphResult()
    }
}
