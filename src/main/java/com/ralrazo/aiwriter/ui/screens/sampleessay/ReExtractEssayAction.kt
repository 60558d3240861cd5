/*
 * Closes the menu, removes the essay from the selection if it is there, then requests
 * re-extraction by id.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.SampleEssay

internal class ReExtractEssayAction(
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay,
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecomputeMenu.value = false
        // toggleSelection flips membership, so without this check an unselected essay would become
        // selected.
        if (viewModel.isSelected(essay.id)) {
            viewModel.toggleSelection(essay.id)
        }
        viewModel.reExtractEssay(essay.id)
    }
}
