package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 协助写作-提取要点 接口返回（含草稿标题、草稿正文）
 * - generate_article_id：后端生成的草稿文章 id
 * - reused：是否复用
 */
data class ExtractPointsResponse(
    @SerializedName("generate_article_id")
    val generateArticleId: Int,
    @SerializedName("draft_title")
    val draftTitle: String = "",
    @SerializedName("draft_content")
    val draftContent: String = "",
    @SerializedName("reused")
    val reused: Boolean = false
)
