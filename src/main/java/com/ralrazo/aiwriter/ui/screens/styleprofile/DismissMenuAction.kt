/*
 * Dismiss callback that only hides the profile menu and leaves view model state alone.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState

internal class DismissMenuAction(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
