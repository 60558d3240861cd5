/*
 * Reloads the article's detail and copies it into view-model state: the article, its profile name,
 * finished versions, pending paragraph work and materials. On a client or server error, an error
 * shows only when no article content is on screen yet. Otherwise the cached content stays and the
 * detail counts as loaded. Each of the three handled results sets versionDataReady, and
 * isRefreshing is cleared at the end.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun ArticleDetailViewModel.refreshArticle(a: GeneratedArticle) {
    val freshResult = AppRepository.fetchArticleDetailUnified(a.id)
    when (freshResult) {
        is NetworkResult.Success -> {
            val detail = freshResult.data
            article = detail.article
            // Falls back from the detail's name to the style profile's name, then to the
            // recent-articles list. A blank result leaves the existing profileName unchanged.
            val resolvedName = detail.article.profileName.takeIf { it.isNotBlank() }
                ?: AppRepository.getStyleProfileById(detail.article.profileId)?.name
                ?: AppRepository.getRecentGeneratedArticles().find { it.id == a.id }?.profileName
                ?: ""
            if (resolvedName.isNotBlank()) {
                profileName = resolvedName
            }
            isDetailLoaded = true
            // Keeps only versions with done == 1. A null list leaves versionList as it was.
            detail.versions?.let { versions ->
                versionList = versions.filter { it.done == 1 }
            }
            versionDataReady = true
            detail.paragraph?.let { applyParagraphPendingResponse(it, a.id) }
            finishAwaitingIfSettled(detail.paragraph)
            // Null materials clear both lists, so earlier values are not kept.
            detail.materials?.let { materials ->
                articleMaterials = materials
                articleMaterialIds = materials.map { it.id }
            } ?: run {
                articleMaterials = emptyList()
                articleMaterialIds = emptyList()
            }
        }

        is NetworkResult.ClientError -> {
            if (article?.content.isNullOrBlank()) {
                errorMessage = freshResult.message
                hasLoadError = true
            } else {
                isDetailLoaded = true
                if (profileName.isBlank() && article != null) {
                    profileName = resolveProfileName(article!!, a.id)
                }
            }
            versionDataReady = true
        }

        is NetworkResult.ServerError -> {
            if (article?.content.isNullOrBlank()) {
                // The message depends on whether the failure happened at the network level.
                errorMessage = if (freshResult.isNetworkError) {
                    "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                } else {
                    "\u670d\u52a1\u5668\u5f02\u5e38: " + freshResult.message
                }
                hasLoadError = true
            } else {
                isDetailLoaded = true
                if (profileName.isBlank() && article != null) {
                    profileName = resolveProfileName(article!!, a.id)
                }
            }
            versionDataReady = true
        }
    }
    isRefreshing = false
}
