package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 段落重新生成接口返回
 */
data class ParagraphRegenerateResponse(
    @SerializedName("generate_paragraph_id") val generateParagraphId: Int,
    @SerializedName("generate_article_id") val generateArticleId: Int
)
