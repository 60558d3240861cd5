/*
 * Builds four dropdown entries for one style profile, each pairing shared text and icon content
 * with its own click action object. The view model, profile and callback flow into these actions,
 * and every action also receives showMenu, while the color action additionally gets
 * colorPickerProfile; both states are owned by the caller.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrazo.aiwriter.data.model.StyleProfile

/**
 * Entries of the dropdown menu shown for a single style profile.
 */
class StyleProfileMenuContent(
    public val viewModel: StyleProfileViewModel,
    public val profile: StyleProfile,
    public val onViewGeneratedArticles: Function1<String, Unit>,
    public val showMenu: MutableState<Boolean>,
    public val colorPickerProfile: MutableState<StyleProfile?>
) {
    /**
     * Menu entries appear in call order: view articles, color picker, delete, edit.
     */
    @Composable
    public operator fun invoke(scope: ColumnScope) {
        // Rebuilt only when the view model, profile or callback changes; showMenu is not a key, so
        // a different state object passed in later is not picked up until one of the keys changes.
        val viewArticlesAction = remember(viewModel, profile, onViewGeneratedArticles) {
            ViewGeneratedArticlesAction(viewModel, profile, onViewGeneratedArticles, showMenu)
        }
        // Label and icon are shared singletons, identical across every profile's menu.
        DropdownMenuItem(
            text = StyleProfileListScreenSingletons.viewArticlesTextLambda,
            onClick = viewArticlesAction,
            leadingIcon = StyleProfileListScreenSingletons.viewArticlesIconLambda
        )

        // Keyed on profile alone, so the showMenu and colorPickerProfile states stay as first
        // captured until the profile changes.
        val colorPickerAction = remember(profile) {
            OpenColorPickerAction(profile, showMenu, colorPickerProfile)
        }
        DropdownMenuItem(
            text = StyleProfileListScreenSingletons.colorTextLambda,
            onClick = colorPickerAction,
            leadingIcon = StyleProfileListScreenSingletons.colorIconLambda
        )

        val deleteAction = remember(viewModel, profile) {
            DeleteProfileAction(viewModel, profile, showMenu)
        }
        DropdownMenuItem(
            text = StyleProfileListScreenSingletons.deleteTextLambda,
            onClick = deleteAction,
            leadingIcon = StyleProfileListScreenSingletons.deleteIconLambda
        )

        val editAction = remember(viewModel, profile) {
            EditProfileAction(viewModel, profile, showMenu)
        }
        DropdownMenuItem(
            text = StyleProfileListScreenSingletons.editTextLambda,
            onClick = editAction,
            leadingIcon = StyleProfileListScreenSingletons.editIconLambda
        )
    }
}
