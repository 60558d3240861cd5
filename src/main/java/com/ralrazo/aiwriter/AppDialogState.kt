/*
 * Holds Compose-observable about-dialog and edited-URL state, so any writer triggers recomposition
 * of readers.
 */
package com.ralrazo.aiwriter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 应用级弹窗状态（可在 ViewModel 和 Composable 之间共享）
 */
object AppDialogState {
    var showAboutDialog by mutableStateOf(false)
    var editingUrl by mutableStateOf("")
}
