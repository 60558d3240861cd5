/*
 * Under Gson, profileId and articleIds map to snake_case keys; articleIds defaults to empty and
 * source defaults to "text".
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class ImportArticleRequest( @SerializedName("profile_id") val profileId: Int, val title: String, val content: String, @SerializedName("article_ids") val articleIds: List<Int> = emptyList(), val source: String = "text", )
