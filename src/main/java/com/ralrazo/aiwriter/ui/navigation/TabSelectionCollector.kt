package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tab 选择收集器。
 * 从 Pair 中取出 Tab 索引，第二项为 false 时写入选中 Tab 索引。
 */
internal class TabSelectionCollector<T>(
    private val selectedTabIndex: MutableIntState
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val intValue = value.first
        // A true second item skips the write and leaves the selected tab unchanged.
        if (!value.second) {
            selectedTabIndex.intValue = intValue
        }
    }
}
