/*
 * Turns a stream of Boolean signals into at most one loadMore call for as long as triggerGuard
 * stays true.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Флаг одноразового вызова [RecentGeneratedViewModel.loadMore] на одном шаге прокрутки.
 */
internal class LoadMoreCollector(
    private val viewModel: RecentGeneratedViewModel,
    private val triggerGuard: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        if (triggerGuard.value) return
        // The guard is set only when loadMore returns true, so a false result lets the next true
        // value try again.
        if (viewModel.loadMore()) triggerGuard.value = true
    }
}
