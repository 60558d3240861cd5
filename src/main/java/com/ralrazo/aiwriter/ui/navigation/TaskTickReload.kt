/*
 * Reloads the generated list from cache for any positive taskTick; zero or negative ticks return
 * without logging.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel

/**
 * taskTick 变化驱动的刷新 — taskTick 大于 0 时从缓存重载列表。
 */
internal fun taskTickReload(
    taskTick: Int,
    viewModel: RecentGeneratedViewModel
) {
    if (taskTick > 0) {
        Log.d("AppNav", "taskTick=$taskTick 触发 reloadFromCache")
        viewModel.reloadFromCache()
    }
}
