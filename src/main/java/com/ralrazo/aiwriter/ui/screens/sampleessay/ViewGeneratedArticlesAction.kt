/*
 * Click handler that closes the menu through showRecomputeMenu, then calls the view model's
 * viewGeneratedArticles with the essay.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.SampleEssay

internal class ViewGeneratedArticlesAction(
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay,
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecomputeMenu.value = false
        viewModel.viewGeneratedArticles(essay)
    }
}
