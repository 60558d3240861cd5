/*
 * Forwards this essay's id to the view model's toggleSelection on each click.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import com.ralrazo.aiwriter.data.model.SampleEssay

internal class ToggleSelectionAction(
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleSelection(essay.id)
    }

}
