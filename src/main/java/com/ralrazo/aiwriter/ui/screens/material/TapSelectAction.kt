/*
 * Tap handler that toggles the material's selection in the view model, but only when management
 * mode is off. The tap position is ignored.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.ui.geometry.Offset
import com.ralrazo.aiwriter.data.model.Material

internal class TapSelectAction(
    private val managementMode: Boolean,
    private val viewModel: MaterialViewModel,
    private val material: Material,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!managementMode) {
            viewModel.toggleSelection(material.id)
        }
    }
}
