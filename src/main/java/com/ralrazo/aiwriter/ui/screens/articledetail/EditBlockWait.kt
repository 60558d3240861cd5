package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun awaitEditBlockMeasured(editBlockMeasured: MutableState<Boolean>) {
    // Poll about once per frame until the edit block has been measured.
    while (!editBlockMeasured.value) {
        delay(16)
    }
}
