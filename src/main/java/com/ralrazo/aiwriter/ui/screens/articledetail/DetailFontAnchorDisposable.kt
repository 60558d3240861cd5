package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.DisposableEffectResult

// Clears the view model's detail font anchor provider when the effect leaves composition.
internal class DetailFontAnchorDisposable(
    private val viewModel: ArticleDetailViewModel
) : DisposableEffectResult { override fun dispose() { viewModel.detailFontAnchorProvider = null } }
