package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse

/*
 * 文章详情聚合结果
 */
data class ArticleDetailResult(
    val article: GeneratedArticle,
    val versions: List<ArticleVersionResponse>?,
    val paragraph: ParagraphPendingResponse?,
    val materials: List<Material>?
)
