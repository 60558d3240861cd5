/*
 * Handles a long press on an essay and does nothing while isInProgress is true; otherwise it
 * vibrates, focuses the essay and opens the recompute menu.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralrazo.aiwriter.data.model.SampleEssay

internal class LongPressAction(
    private val isInProgress: Boolean,
    private val hapticFeedback: HapticFeedback,
    private val viewModel: SampleEssayViewModel,
    private val essay: SampleEssay,
    private val pressPosition: MutableState<Offset>,
    private val pressOffset: MutableState<Offset>,
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (!isInProgress) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            viewModel.focusedId = essay.id
            // Snapshots the tracked press position, so later updates to pressPosition from the
            // tracker don't move the offset that PressOffsetProvider reads.
            pressOffset.value = pressPosition.value
            showRecomputeMenu.value = true
        }
    }

}
