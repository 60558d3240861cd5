/*
 * Opens the color picker for a profile by hiding the menu and storing the profile in
 * colorPickerProfile, which ProfileColorPickedHandler resets to null.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.StyleProfile

internal class OpenColorPickerAction(
    private val profile: StyleProfile,
    private val showMenu: MutableState<Boolean>,
    private val colorPickerProfile: MutableState<StyleProfile?>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        colorPickerProfile.value = profile
    }
}
