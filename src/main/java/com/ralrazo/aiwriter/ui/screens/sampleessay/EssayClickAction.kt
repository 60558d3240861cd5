/*
 * Handles a click on one essay: when its done field equals 1, it focuses and marks that essay's id
 * and then navigates with it; otherwise it only clears the focus.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import com.ralrazo.aiwriter.data.model.SampleEssay

internal class EssayClickAction(
    private val essay: SampleEssay,
    private val viewModel: SampleEssayViewModel,
    private val onNavigateToArticlesByEssay: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (essay.done == 1) {
            viewModel.focusedId = essay.id
            viewModel.markEssayClicked(essay.id)
            onNavigateToArticlesByEssay(essay.id)
        } else {
            viewModel.clearFocusedId()
        }
    }

}
