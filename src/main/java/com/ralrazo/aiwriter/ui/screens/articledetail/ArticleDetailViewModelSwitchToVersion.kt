/*
 * Loads one article version by id through the unified detail fetch, and on success replaces the
 * view model's article, profile name, pending paragraph state and material lists with that
 * version's data. When the article carries no profile name, the name is looked up first by the
 * style profile id and then among recent generated articles with the same id. On a client or
 * server error, an error state is raised only when no cached article was passed in; otherwise only
 * a blank profile name gets filled. The switching flag is cleared after any of the three results.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

internal suspend fun ArticleDetailViewModel.loadVersionDetail(versionIdInt: Int, cached: GeneratedArticle?) {
        when (val result = AppRepository.fetchArticleDetailUnified(versionIdInt.toString())) {
            is NetworkResult.Success -> {
                val loadedArticle = result.data.article
                article = loadedArticle
                var resolvedProfileName = loadedArticle.profileName
                // Fallback order: style profile by profileId, then a recent generated article
                // whose id matches this version, else an empty string.
                if (resolvedProfileName.isBlank()) {
                    resolvedProfileName = AppRepository.getStyleProfileById(loadedArticle.profileId)?.name
                        ?: AppRepository.getRecentGeneratedArticles().firstOrNull {
                            it.id == versionIdInt.toString()
                        }?.profileName.orEmpty()
                }
                // A name still blank after both lookups leaves the existing profileName unchanged.
                if (resolvedProfileName.isNotBlank()) {
                    profileName = resolvedProfileName
                }
                isDetailLoaded = true
                // Reset comes before applying the new paragraph, so a response without a paragraph
                // still clears the previous state.
                resetPendingParagraphState()
                result.data.paragraph?.let { paragraph ->
                    applyParagraphPendingResponse(paragraph, versionIdInt.toString())
                }
                result.data.materials?.let { materials ->
                    articleMaterials = materials
                    articleMaterialIds = materials.map { it.id }
                } ?: run {
                    articleMaterials = emptyList()
                    articleMaterialIds = emptyList()
                }
            }
            is NetworkResult.ClientError -> {
                // With a cached article already shown, the failure is silent apart from filling a
                // missing profile name.
                if (cached == null) {
                    errorMessage = result.message
                    hasLoadError = true
                } else if (profileName.isBlank()) {
                    profileName = resolveProfileName(article, versionIdInt.toString())
                }
            }
            is NetworkResult.ServerError -> {
                if (cached == null) {
                    errorMessage = (
                        if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    )
                    hasLoadError = true
                } else if (profileName.isBlank()) {
                    profileName = resolveProfileName(article, versionIdInt.toString())
                }
            }
        }
        isSwitchingVersion = false
}
