/*
 * Sets showDeleteMenu to false, the same step RecommendTitleAction takes first.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState

/** Закрывает выпадающее меню удаления. */
internal class ResetShowDeleteMenu(
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
    }
}
