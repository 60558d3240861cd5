/*
 * Holds an article style record with its title and version count.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor and absent JSON keys keep
 * these values.
 */
data class TitleAdoptResponse(
    val id: Int = 0,
    @SerializedName("generate_article_style_id")
    val generateArticleStyleId: Int = 0,
    val title: String = "",
    @SerializedName("version_count") val versionCount: Int = 0
)
