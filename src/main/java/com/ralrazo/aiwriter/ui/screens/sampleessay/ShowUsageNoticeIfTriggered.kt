/*
 * Shows a fixed toast once for each new value of the view model's urlImportNoticeTrigger counter.
 * The last value seen is stored in lastUsageNoticeTrigger.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.util.ToastHelper

internal fun showUsageNoticeIfTriggered(
    viewModel: SampleEssayViewModel,
    context: Context,
    lastUsageNoticeTrigger: MutableState<Int>
) {
    // The comparison is strictly greater because an equal value was already shown. For example,
    // counter 3 with stored 3 shows nothing, while 4 shows the toast once.
    if (viewModel.urlImportNoticeTrigger > lastUsageNoticeTrigger.value) {
        lastUsageNoticeTrigger.value = viewModel.urlImportNoticeTrigger
        ToastHelper.show(
            context,
            "\u8bf7\u786e\u4fdd\u5bf9\u8303\u6587\u5185\u5bb9\u6709\u5408\u6cd5\u4f7f\u7528\u6743"
        )
    }
}
