/*
 * Converts the offset saved on long press into whole pixels, rounding each axis separately and
 * ignoring the density argument.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class PressOffsetProvider(
    private val pressOffset: MutableState<Offset>
) : (Density) -> IntOffset {

    override fun invoke(density: Density): IntOffset {
        // For example, (12.5, 40.4) gives IntOffset(13, 40).
        return IntOffset(
            pressOffset.value.x.roundToInt(),
            pressOffset.value.y.roundToInt()
        )
    }

}
