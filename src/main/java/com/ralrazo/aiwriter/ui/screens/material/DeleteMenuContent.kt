/*
 * Builds the body of the dropdown menu for one material, with a "view" item and a "delete" item.
 * Each click handler is an action object remembered with the view model and material as keys, so
 * recomposing with the same pair reuses the same handler. Both actions hide the menu through
 * showDeleteMenu before calling the view model.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.data.model.Material

/**
 * Implements the composable lambda type directly, so an instance can be passed as menu content
 * that receives a ColumnScope. The scope argument is not used.
 */
internal class DeleteMenuContent(
    private val viewModel: MaterialViewModel,
    private val material: Material,
    private val showDeleteMenu: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.view_material)) },
            onClick = remember(viewModel, material) { ViewMaterialAction(viewModel, material, showDeleteMenu) },
            leadingIcon = { Icon(Icons.Default.Visibility, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.delete_material)) },
            onClick = remember(viewModel, material) { RequestDeleteAction(viewModel, material, showDeleteMenu) },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}
