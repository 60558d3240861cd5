/*
 * Delete menu action: hides the profile menu, asks the view model to delete this profile, then
 * clears the highlighted profile.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.StyleProfile

internal class DeleteProfileAction(
    private val viewModel: StyleProfileViewModel,
    private val profile: StyleProfile,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        viewModel.requestDelete(profile)
        viewModel.clearHighlight()
    }
}
