/*
 * Sets the tail flag as soon as a version switch starts and clears it 500 ms after a call that
 * finds no switch running.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun updateVersionSwitchAnimTail(
    viewModel: ArticleDetailViewModel,
    versionSwitchAnimTail: MutableState<Boolean>
) {
    if (viewModel.isSwitchingVersion) versionSwitchAnimTail.value = true
    else {
        delay(500)
        versionSwitchAnimTail.value = false
    }
}
