/*
 * Closes the recompute menu by resetting the shared flag that LongPressAction sets to true.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState

internal class HideRecomputeMenuAction(
    private val showRecomputeMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showRecomputeMenu.value = false
    }

}
