/*
 * Carries the profile, article and article style ids that Gson reads from snake_case JSON keys.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class SystemProfileResponse(
    @SerializedName("profile_id")          val profileId: Int,
    @SerializedName("article_id")          val articleId: Int,
    @SerializedName("article_style_id")    val articleStyleId: Int
)
