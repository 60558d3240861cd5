package com.ralrazo.aiwriter.ui.screens.recent

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * 打开标题选择弹窗，请求待采纳的标题列表
 */
suspend fun RecentGeneratedViewModel.openTitleDialog(articleId: String) {
    when (val result = AppRepository.fetchPendingTitles(articleId)) {
        is NetworkResult.Success -> {
            // The dialog fills only when the server flags pending titles and sends at least one;
            // the first is preselected and prefilled.
            if (result.data.hasPending == 1 && result.data.titles.isNotEmpty()) {
                titleDialogTitles = result.data.titles
                titleDialogSelectedIndex = 0
                titleDialogInput = result.data.titles.first()
            } else {
                titleMessage = "暂无待采纳的标题推荐"
                dismissTitleDialog()
                // With nothing pending, the cached article is cleared of its pending title and the
                // list reloads from cache.
                AppRepository.updateGeneratedArticleTitleDoneInCache(articleId, null)
                reloadFromCache()
            }
        }
        is NetworkResult.ClientError -> {
            titleMessage = result.message
            dismissTitleDialog()
        }
        is NetworkResult.ServerError -> {
            titleMessage = if (result.isNetworkError) {
                "网络异常，请稍后重试"
            } else {
                "服务器异常: ${result.message}"
            }
            dismissTitleDialog()
        }
    }
    // Loading is cleared after every branch, once the result is applied.
    titleDialogLoading = false
}
