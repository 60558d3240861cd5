/*
 * Request body carrying only the article id, written as generate_article_id.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class TitleRecommendRequest(
    @SerializedName("generate_article_id") val generateArticleId: Int
)
