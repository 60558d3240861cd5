/*
 * Keeps per-profile color overrides in a Compose snapshot map, so composables reading colorOf
 * recompose when a color changes, and mirrors every set or clear into SettingsManager. init
 * reloads the map from stored values and discards any entries not stored there.
 */
package com.ralrazo.aiwriter.util

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object ProfileColorState {
    private val overrides = mutableStateMapOf<String, Color>()

    fun init() {
        overrides.clear()
        SettingsManager.allProfileColors().forEach { (profileId, argb) ->
            overrides[profileId] = Color(argb)
        }
    }

    fun colorOf(profileId: String?): Color? =
        profileId?.takeIf { it.isNotBlank() }?.let { overrides[it] }

    fun set(profileId: String, color: Color) {
        if (profileId.isBlank()) return
        // An unchanged color skips the settings write.
        if (overrides[profileId] == color) return
        overrides[profileId] = color
        SettingsManager.setProfileColor(profileId, color.toArgb())
    }

    fun clear(profileId: String) {
        if (profileId.isBlank()) return
        overrides.remove(profileId)
        SettingsManager.clearProfileColor(profileId)
    }
}
