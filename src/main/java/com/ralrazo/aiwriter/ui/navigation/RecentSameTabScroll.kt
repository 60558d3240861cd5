/*
 * Triggers a scroll to the top of the recent list for each new same-tab click signal while tab
 * index 1 is selected.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel

/**
 * 同 Tab 点击触发最新列表滚顶。
 */
internal fun recentSameTabScroll(
    viewModel: RecentGeneratedViewModel,
    sameTabClickSignal: MutableState<Int>,
    lastConsumedTabSignal: MutableIntState,
    selectedTabIndex: MutableIntState
) {
    if (sameTabClickSignal.value > 0 &&
        sameTabClickSignal.value > lastConsumedTabSignal.intValue &&
        selectedTabIndex.intValue == 1
    ) {
        // Storing the consumed value first means a repeat call with the same signal, e.g. 2
        // against consumed 2, does nothing.
        lastConsumedTabSignal.intValue = sameTabClickSignal.value
        viewModel.triggerTabScroll()
    }
}
