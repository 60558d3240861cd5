/*
 * Loads an article's detail through the repository and copies it into the view model's state: the
 * article, style name, selected version, finished versions, pending paragraph response and linked
 * materials. On a client or server error, an article already held with non-blank content is kept
 * and only marked loaded. Otherwise an error message and the load-error flag are set. In every
 * branch versionDataReady is set, and isLoading is cleared after any of the three results.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

/**
 * 从仓库拉取当前文章详情 + 版本数据，并处理成功 / 客户端错误 / 服务器错误三种分支。
 */
internal suspend fun ArticleDetailViewModel.loadArticleDetail(articleId: String) {
    when (val result = AppRepository.fetchArticleDetailUnified(articleId)) {
        is NetworkResult.Success -> {
            val detailData = result.data
            article = detailData.article
            // 从 article 或根据 profileId 获取风格名字，都没有时再从最近生成的文章中查找
            val profileName = detailData.article.profileName.ifBlank {
                // The name is looked up in order: the article's own profileName, then the style
                // profile found by profileId, then the recent generated article with the same id.
                // If none of these has one, the result is an empty string.
                AppRepository.getStyleProfileById(detailData.article.profileId)?.name
                    ?: AppRepository.getRecentGeneratedArticles().firstOrNull { it.id == articleId }?.profileName.orEmpty()
            }
            // A blank result leaves the existing profileName unchanged instead of clearing it.
            if (profileName.isNotBlank()) this.profileName = profileName
            isDetailLoaded = true
            // A numeric id such as "12" selects version 12. A non-numeric id gives 0.
            selectedVersionId = detailData.article.id.toIntOrNull() ?: 0
            // Only versions with done == 1 are listed. A null list leaves versionList as it was.
            detailData.versions?.let { versionList = it.filter { it.done == 1 } }
            versionDataReady = true
            detailData.paragraph?.let { applyParagraphPendingResponse(it, articleId) }
            // 设置文章关联素材
            detailData.materials?.let { materials ->
                articleMaterials = materials
                articleMaterialIds = materials.map { it.id }
            } ?: run {
                articleMaterials = emptyList()
                articleMaterialIds = emptyList()
            }
        }
        is NetworkResult.ClientError -> {
            // 客户端错误：若已有文章内容则沿用，仅标记数据就绪
            val cur = article
            if (cur != null && !cur.content.isNullOrBlank()) {
                isDetailLoaded = true
                selectedVersionId = cur.id.toIntOrNull() ?: 0
                if (profileName.isBlank()) profileName = resolveProfileName(cur, articleId)
            } else {
                errorMessage = result.message
                hasLoadError = true
            }
            versionDataReady = true
        }
        is NetworkResult.ServerError -> {
            val cur = article
            if (cur != null && !cur.content.isNullOrBlank()) {
                isDetailLoaded = true
                selectedVersionId = cur.id.toIntOrNull() ?: 0
                if (profileName.isBlank()) profileName = resolveProfileName(cur, articleId)
            } else {
                errorMessage = (
                    if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                )
                hasLoadError = true
            }
            versionDataReady = true
        }
    }
    isLoading = false
}
