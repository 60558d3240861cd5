package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Article style data.
 */
data class ArticleStyleResponse(
    @SerializedName("article_id")
    val articleId: Int = 0,
    @SerializedName("article_style_id")
    val articleStyleId: Int = 0,
    val done: Int = 0,
    val rule: String = "",
    val spec: String = "",
    val cot: String = ""
)
