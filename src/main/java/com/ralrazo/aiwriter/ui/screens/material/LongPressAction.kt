/*
 * Handles a long press on a material row. It plays haptic feedback, marks the row as focused in
 * the view model, records where the press landed and opens the delete menu.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralrazo.aiwriter.data.model.Material

internal class LongPressAction(
    private val hapticFeedback: HapticFeedback,
    private val viewModel: MaterialViewModel,
    private val material: Material,
    private val pressOffset: MutableState<Offset>,
    private val showDeleteMenu: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.focusedId = material.id
        // Stored so that PressOffsetPlacement can place the menu at the press point.
        pressOffset.value = offset
        showDeleteMenu.value = true
    }
}
