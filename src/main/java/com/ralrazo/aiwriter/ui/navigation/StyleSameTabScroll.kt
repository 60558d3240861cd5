/*
 * Scrolls the style list to the top for each new same-tab click signal while tab index 0 is
 * selected.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.ui.screens.styleprofile.StyleProfileViewModel

/**
 * 同 Tab 点击触发文风列表滚顶。
 */
internal fun styleSameTabScroll(
    viewModel: StyleProfileViewModel,
    sameTabClickSignal: MutableState<Int>,
    lastConsumedTabSignal: MutableIntState,
    selectedTabIndex: MutableIntState
) {
    // The signal must be positive and above the last consumed value; e.g. signal 3 after consumed
    // 2 scrolls once, then 3 against 3 stops.
    if (sameTabClickSignal.value > 0 &&
        sameTabClickSignal.value > lastConsumedTabSignal.intValue &&
        selectedTabIndex.intValue == 0
    ) {
        lastConsumedTabSignal.intValue = sameTabClickSignal.value
        viewModel.scrollToTop()
    }
}
