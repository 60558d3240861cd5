/*
 * Delete action in the menu: it hides the menu, then asks the view model to delete the material,
 * passing its id and title.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.Material

internal class RequestDeleteAction(
    private val viewModel: MaterialViewModel,
    private val material: Material,
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
        viewModel.requestDelete(material.id, material.title)
    }
}
