/*
 * Edit menu action: hides the profile menu, then hands the profile to the view model's edit
 * request, keeping the highlight, unlike the delete action.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.StyleProfile

internal class EditProfileAction(
    private val viewModel: StyleProfileViewModel,
    private val profile: StyleProfile,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        viewModel.requestEdit(profile)
    }
}
