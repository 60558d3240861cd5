/*
 * Callable that hides the menu by writing false into the shared showDeleteMenu state, touching
 * nothing else.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState

/**
 * Closes the long-press context menu.
 */
internal class DeleteMenuDismissAction(private val showDeleteMenu: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
    }
}
