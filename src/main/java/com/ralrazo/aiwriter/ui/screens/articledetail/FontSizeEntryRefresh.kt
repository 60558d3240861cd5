/*
 * Hides the badge whenever the view is scrolled away from the top and shows it again on return to
 * the top.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Font size badge visibility sync. */
internal fun updateFontSizeEntryVisibility(
    isAtTop: State<Boolean>,
    fontSizeEntryVisible: MutableState<Boolean>
) {
    if (!isAtTop.value) {
        fontSizeEntryVisible.value = false
    } else if (!fontSizeEntryVisible.value) {
        // Writing only on a change avoids a redundant state write.
        fontSizeEntryVisible.value = true
    }
}
