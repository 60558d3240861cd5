/*
 * Turns the stored press point into an integer menu offset by rounding each coordinate, so (12.6,
 * 40.4) becomes (13, 40). Density is ignored.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class PressOffsetPlacement(
    private val pressOffset: MutableState<Offset>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(pressOffset.value.x.roundToInt(), pressOffset.value.y.roundToInt())
}
