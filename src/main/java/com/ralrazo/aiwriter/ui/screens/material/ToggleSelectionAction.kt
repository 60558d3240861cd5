/*
 * Boolean callback that toggles the material's selection and ignores the value it is given.
 */
package com.ralrazo.aiwriter.ui.screens.material

import com.ralrazo.aiwriter.data.model.Material

internal class ToggleSelectionAction(
    private val viewModel: MaterialViewModel,
    private val material: Material,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.toggleSelection(material.id)
    }
}
