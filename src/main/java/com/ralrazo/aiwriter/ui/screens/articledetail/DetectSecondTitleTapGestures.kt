/*
 * Maps tap gestures on a title to two callbacks: a long press passes its position, a plain tap
 * does not.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSecondTitleTapGestures(
    onTitleLongPress: (Offset) -> Unit,
    onTitleTap: () -> Unit
) {
    // Keeps handling gestures until the pointer scope is cancelled.
    detectTapGestures(
        onLongPress = onTitleLongPress,
        onTap = { _ -> onTitleTap() }
    )
}
