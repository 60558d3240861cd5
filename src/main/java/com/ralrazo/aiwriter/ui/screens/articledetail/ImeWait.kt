/*
 * Suspends until the keyboard inset's bottom is above zero in the given density, rechecking every
 * 16 ms.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

internal suspend fun awaitImeVisible(imeInsets: WindowInsets, editScrollDensity: Density) {
    while (imeInsets.getBottom(editScrollDensity) <= 0) {
        delay(16)
    }
}
