/*
 * Shows a toast when the view model's import notice counter exceeds the caller-held last value.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.util.ToastHelper

internal fun showImportUrlNoticeIfNeeded(
    viewModel: RecentGeneratedViewModel,
    context: Context,
    lastUsageNoticeTrigger: MutableState<Int>,
) {
    // Show the notice once per new trigger value
    if (viewModel.importUrlNoticeTrigger > lastUsageNoticeTrigger.value) {
        // With stored 2 and trigger 3, one toast shows, then stored becomes 3 and 3 > 3 fails.
        lastUsageNoticeTrigger.value = viewModel.importUrlNoticeTrigger
        ToastHelper.show(context, "请确保有文章合法使用权")
    }
}
