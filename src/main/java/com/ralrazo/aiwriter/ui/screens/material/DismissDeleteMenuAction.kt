/*
 * Closes the delete menu by setting its shared visibility flag to false.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState

internal class DismissDeleteMenuAction(
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
    }
}
