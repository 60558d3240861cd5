/*
 * Routes title gestures so a long press reports its offset and a tap calls a no-argument callback.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTitleTapGestures(
    onTitleLongPress: (Offset) -> Unit,
    onTitleTap: () -> Unit
) {
    // Only a completed tap reaches onTitleTap.
    detectTapGestures(
        onLongPress = onTitleLongPress,
        onTap = { _ -> onTitleTap() }
    )
}
