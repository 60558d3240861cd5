/*
 * Same fields and JSON keys as TitleAdoptResponse, each falling back to 0 or an empty string when
 * absent.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class UpdateArticleTitleResponse(
    val id: Int = 0,
    @SerializedName("generate_article_style_id")
    val generateArticleStyleId: Int = 0,
    val title: String = "",
    @SerializedName("version_count") val versionCount: Int = 0
)
