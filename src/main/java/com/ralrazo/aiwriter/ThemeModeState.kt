package com.ralrazo.aiwriter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * 应用级主题模式状态容器
 */
object ThemeModeState {
    /**
     * Seeded once from SettingsManager. Later writes update Compose readers but are not written
     * back by this object. Every write notifies them, even of an equal value: 跟随系统 and 浅色 both
     * write false, and MainActivity reads SettingsManager.darkMode again for 跟随系统.
     */
    private val darkModeState: MutableState<Boolean> = mutableStateOf(SettingsManager.darkMode == 2, neverEqualPolicy())

    var isDarkMode: Boolean
        get() = darkModeState.value
        set(value) {
            darkModeState.value = value
        }
}
