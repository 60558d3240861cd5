/*
 * Refreshes the generated list once per genCount increase while tab index 1 is selected, waiting
 * 48ms first, and keeps lastGenCount at the newest count seen.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import androidx.compose.runtime.MutableIntState
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel
import kotlinx.coroutines.delay

/**
 * genCount 变化驱动的刷新。
 * genCount 增加且当前在已生成 Tab 时，延时 48ms 后滚顶+刷新。
 */
internal suspend fun generationCountRefresh(
    genCount: Int,
    viewModel: RecentGeneratedViewModel,
    lastGenCount: MutableIntState,
    selectedTabIndex: MutableIntState
) {
    // A count that did not grow, or an increase seen on another tab, only syncs lastGenCount, so
    // that increase never refreshes here.
    if (genCount <= lastGenCount.intValue || selectedTabIndex.intValue != 1) {
        lastGenCount.intValue = genCount
        return
    }
    delay(48)
    Log.d("AppNav", "genCount=$genCount 触发 refresh")
    viewModel.resetScrollForGeneration()
    viewModel.refresh()
    AppRepository.resetGenerationSubmitFlag()
    lastGenCount.intValue = genCount
}
