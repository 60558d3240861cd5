/*
 * Holds the root composable lambda that renders AppNavigation as an activity's content.
 */
package com.ralrazo.aiwriter

import androidx.compose.runtime.Composable
import com.ralrazo.aiwriter.ui.navigation.AppNavigation

/**
 * MainActivity 的根内容 lambda，渲染应用导航。
 */
object MainActivityContent {
    internal val AppContent: @Composable () -> Unit = {
        AppNavigation()
    }
}
