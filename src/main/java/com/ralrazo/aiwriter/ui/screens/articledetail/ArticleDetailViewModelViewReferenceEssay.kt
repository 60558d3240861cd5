/*
 * Opens the reference sample essay dialog, showing cached content at once when the cache has
 * non-blank content and otherwise raising a fetching flag. The essay is then always fetched from
 * the network. On success the dialog shows the fetched essay, with its content replaced by a
 * not-saved notice when isSave isn't 1. Errors produce a placeholder essay carrying the error text
 * only when there was no usable cache, so a cached essay stays on screen. The fetching flag is
 * cleared after any of the three results.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun ArticleDetailViewModel.viewReferenceEssayDetail(sampleEssayId: String, sampleEssayIdInt: Int) {
        val cachedEssay = AppRepository.getSampleEssayById(sampleEssayId)
        if (cachedEssay != null && !cachedEssay.content.isNullOrBlank()) {
            viewingEssay = cachedEssay
            showViewEssayDialog = true
        } else {
            isFetchingEssayDetail = true
        }
        when (val result = AppRepository.fetchSampleEssayDetailFromNetwork(sampleEssayIdInt)) {
            is NetworkResult.Success -> {
                val isSave = result.data.isSave
                // Any value other than 1, such as 0, keeps the fetched metadata but swaps the
                // content for the notice.
                if (isSave != 1) {
                    viewingEssay = result.data.copy(content = "【范文内容未保存】")
                } else {
                    viewingEssay = result.data
                }
                showViewEssayDialog = true
            }
            is NetworkResult.ClientError -> {
                if (cachedEssay == null || cachedEssay.content.isNullOrBlank()) {
                    // With no article loaded, the placeholder gets an empty profileId.
                    val profileId = article?.profileId ?: ""
                    val placeholderEssay = SampleEssay(
                        id = sampleEssayId,
                        profileId = profileId,
                        title = "",
                        content = "加载失败: ${result.message}",
                        isSave = 0
                    )
                    viewingEssay = placeholderEssay
                    showViewEssayDialog = true
                }
            }
            is NetworkResult.ServerError -> {
                // Same rule as the client-error branch: a cached essay with content is left in
                // place.
                if (cachedEssay == null || cachedEssay.content.isNullOrBlank()) {
                    val profileId = article?.profileId ?: ""
                    val placeholderEssay = SampleEssay(
                        id = sampleEssayId,
                        profileId = profileId,
                        title = "",
                        content = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}",
                        isSave = 0
                    )
                    viewingEssay = placeholderEssay
                    showViewEssayDialog = true
                }
            }
        }
        isFetchingEssayDetail = false
}
