/*
 * On a tab change to index 1, reloads the generated list from cache, refreshes it and clears the
 * submit flag if generation submits are pending, then updates the red dot state; the current tab
 * is then recorded in previousTabIndex.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import androidx.compose.runtime.MutableIntState
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel

/**
 * Tab 切回刷新 — 切到已生成 Tab 时从缓存重载，
 * 有待处理的生成提交时刷新列表，并更新红点状态。
 */
internal suspend fun tabSwitchReload(
    viewModel: RecentGeneratedViewModel,
    selectedTabIndex: MutableIntState,
    previousTabIndex: MutableIntState
) {
    if (selectedTabIndex.intValue == 1) {
        viewModel.reloadFromCache()
        val pendingGen = AppRepository.generationSubmitCount
        if (pendingGen > 0) {
            Log.d("AppNav", "切Tab时发现 pendingGenCount=$pendingGen，触发 refresh")
            // The argument is true only when the tab being left was not index 1.
            viewModel.resetScrollForGeneration(previousTabIndex.intValue != 1)
            viewModel.refresh()
            AppRepository.resetGenerationSubmitFlag()
        }
        try {
            TaskPollingManager.refreshRedDotState()
        } catch (e: Exception) {
            // 红点刷新失败不影响 Tab 切换
        }
    }
    previousTabIndex.intValue = selectedTabIndex.intValue
}
