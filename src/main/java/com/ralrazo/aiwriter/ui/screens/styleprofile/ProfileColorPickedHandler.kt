/*
 * Takes the color chosen in the picker for one profile, closes the picker, and saves the color.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.ralrazo.aiwriter.data.model.StyleProfile

internal class ProfileColorPickedHandler(
    private val currentColor: Color,
    private val viewModel: StyleProfileViewModel,
    private val profile: StyleProfile,
    private val colorPickerProfile: MutableState<StyleProfile?>,
) : (Color) -> Unit {
    override fun invoke(chosenColor: Color) {
        colorPickerProfile.value = null
        // Comparing with the color captured at construction skips the update when the user
        // confirms the unchanged color.
        if (chosenColor != currentColor) {
            viewModel.updateProfileColor(profile, chosenColor)
        }
    }
}
