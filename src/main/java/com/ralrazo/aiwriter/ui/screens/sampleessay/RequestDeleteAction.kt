/*
 * Click handler that clears showRecomputeMenu to close the menu, then passes the essay to the view
 * model's requestDelete.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.SampleEssay

internal class RequestDeleteAction(
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay,
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRecomputeMenu.value = false
        viewModel.requestDelete(essay)
    }
}
