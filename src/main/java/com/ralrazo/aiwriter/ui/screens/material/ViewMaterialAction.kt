/*
 * Menu action that hides the delete menu, then asks the view model to show the given material.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.Material

internal class ViewMaterialAction(
    private val viewModel: MaterialViewModel,
    private val material: Material,
    private val showDeleteMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteMenu.value = false
        viewModel.viewMaterial(material)
    }
}
