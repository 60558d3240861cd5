/*
 * Request body that Gson writes as generate_article_id plus a plain title key.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class TitleAdoptRequest(
    @SerializedName("generate_article_id") val generateArticleId: Int,
    val title: String
)
