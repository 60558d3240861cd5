/*
 * Reply with a title id and an article id, each 0 when its JSON key is absent.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class TitleRecommendResponse(
    @SerializedName("generate_title_id") val generateTitleId: Int = 0,
    @SerializedName("generate_article_id") val generateArticleId: Int = 0
)
