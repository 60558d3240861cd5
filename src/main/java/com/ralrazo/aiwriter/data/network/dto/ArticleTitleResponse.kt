package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/** Single article title response: id, title. */
data class ArticleTitleResponse(
    @SerializedName("article_id")
    val articleId: Int = 0,
    val title: String = ""
)
