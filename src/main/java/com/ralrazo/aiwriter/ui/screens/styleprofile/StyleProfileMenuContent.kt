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
     * Menu entries appear in call order: view articles, color picker, delete, set default.
     */
    @Composable
    public operator fun invoke(scope: ColumnScope) {
        // The action is rebuilt only when viewModel, profile or the callback changes; showMenu is
        // taken from the composition that built it.
        val viewArticlesAction = remember(viewModel, profile, onViewGeneratedArticles) {
            ViewArticlesAction(viewModel, profile, onViewGeneratedArticles, showMenu)
        }
        DropdownMenuItem(
            text = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$1898824187`,
            onClick = viewArticlesAction,
            leadingIcon = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$-1083024578`
        )

        // Keyed on profile alone, because this action does not use the view model.
        val colorPickerAction = remember(profile) {
            ColorPickerAction(profile, showMenu, colorPickerProfile)
        }
        DropdownMenuItem(
            text = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$-1240021774`,
            onClick = colorPickerAction,
            leadingIcon = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$-2053498507`
        )

        // Rebuilt only when viewModel or profile changes, so clicks act on the profile this menu
        // was opened for.
        val deleteAction = remember(viewModel, profile) {
            DeleteAction(viewModel, profile, showMenu)
        }
        DropdownMenuItem(
            text = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$692218227`,
            onClick = deleteAction,
            leadingIcon = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$-121258506`
        )

        val setDefaultAction = remember(viewModel, profile) {
            SetDefaultAction(viewModel, profile, showMenu)
        }
        DropdownMenuItem(
            text = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$-1670509068`,
            onClick = setDefaultAction,
            leadingIcon = `ComposableSingletons$StyleProfileListScreenKt`.`lambda$1810981495`
        )
    }
}
