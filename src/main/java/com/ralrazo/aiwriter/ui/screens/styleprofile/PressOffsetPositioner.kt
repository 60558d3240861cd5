/*
 * Gives the context menu its position from the long-press offset that detectProfileLongPressAndTap
 * stores.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class PressOffsetPositioner(
    private val pressOffset: MutableState<Offset>,
) : (Density) -> IntOffset {
    /**
     * Reads the offset at call time and rounds each coordinate, so (12.4, 30.6) becomes (12, 31).
     */
    override fun invoke(density: Density): IntOffset = IntOffset(
        pressOffset.value.x.roundToInt(),
        pressOffset.value.y.roundToInt(),
    )
}
