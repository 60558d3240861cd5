/*
 * Click handler that hides the dropdown by clearing showRecomputeMenu, then asks the view model to
 * mimic the given essay.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.SampleEssay

internal class MimicEssayAction(
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay,
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecomputeMenu.value = false
        viewModel.mimicEssay(essay)
    }
}
