/*
 * Pointer input block for one material row. It builds the long-press and tap actions from the
 * shared state and passes them to detectTapGestures, which suspends while it watches for gestures
 * on the row.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralrazo.aiwriter.data.model.Material

internal class TapGestureHandler(
    private val hapticFeedback: HapticFeedback,
    private val viewModel: MaterialViewModel,
    private val material: Material,
    private val pressOffset: MutableState<Offset>,
    private val showDeleteMenu: MutableState<Boolean>,
    private val managementMode: Boolean,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        val onLongPress = LongPressAction(hapticFeedback, viewModel, material, pressOffset, showDeleteMenu)
        // In management mode this tap action does nothing, so only long presses have an effect.
        val onTap = TapSelectAction(managementMode, viewModel, material)
        scope.detectTapGestures(onLongPress = onLongPress, onTap = onTap)
    }
}
