/*
 * Turns the stored press point into an integer offset for placing the delete menu.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Преобразует позицию нажатия в [IntOffset] для `Modifier.offset`. */
internal class PressOffsetToIntOffset(
    private val pressOffset: MutableState<Offset>,
) : (Density) -> IntOffset {
    /**
     * Density is unused because the offset is already in pixels; each axis is rounded, so (12.5,
     * 40.4) becomes (13, 40).
     */
    override fun invoke(density: Density): IntOffset = IntOffset(
        pressOffset.value.x.roundToInt(),
        pressOffset.value.y.roundToInt(),
    )
}
