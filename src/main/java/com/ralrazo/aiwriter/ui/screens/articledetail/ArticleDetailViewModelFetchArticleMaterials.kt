/*
 * Stores the materials linked to an article and their ids; on any non-success result both fields
 * keep their previous values.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.MaterialRepository

// 获取文章关联素材
internal suspend fun ArticleDetailViewModel.fetchArticleMaterials(articleId: Int) {
    val result = MaterialRepository.fetchMaterialsByArticleId(articleId)
    if (result is NetworkResult.Success) {
        articleMaterials = result.data
        articleMaterialIds = result.data.map { it.id }
    }
}
