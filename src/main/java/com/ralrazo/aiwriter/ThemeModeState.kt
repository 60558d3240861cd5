package com.ralrazo.aiwriter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * 应用级主题模式状态容器
 */
object ThemeModeState {
    /**
     * Seeded once from SettingsManager. Later writes update Compose readers but are not written
     * back by this object.
     */
    private val darkModeState: MutableState<Boolean> = mutableStateOf(SettingsManager.darkMode == 2)

    var isDarkMode: Boolean
        get() = darkModeState.value
        set(value) {
            darkModeState.value = value
        }
}
