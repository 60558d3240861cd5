/*
 * Reply pairing an article style id with its version count, both read from snake_case keys.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class VersionCountResponse(
    @SerializedName("generate_article_style_id") val generateArticleStyleId: Int,
    @SerializedName("version_count") val versionCount: Int
)
