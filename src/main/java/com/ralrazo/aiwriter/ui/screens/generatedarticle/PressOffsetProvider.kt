/*
 * Turns the stored press position into an integer offset for placing the context menu, rounding
 * each coordinate to the nearest pixel.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Provides the context-menu offset from the pressed item position.
 */
internal class PressOffsetProvider(
    private val pressOffset: MutableState<Offset>
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        pressOffset.value.let {
            // Example: a press at (12.5, 40.4) gives IntOffset(13, 40).
            return IntOffset(it.x.roundToInt(), it.y.roundToInt())
        }
    }
}
