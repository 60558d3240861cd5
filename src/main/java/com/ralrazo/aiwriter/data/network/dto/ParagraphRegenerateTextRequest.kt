/*
 * Describes a JSON request naming an article by id, its old content and a start and end offset
 * into it, with Gson writing each field under a snake_case key.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * The key "try" is a Kotlin keyword, so it is held in retryFlag; with Gson's default settings a
 * null paragraphIndex or retryFlag is left out of the body.
 */
data class ParagraphRegenerateTextRequest(
    @SerializedName("generate_article_id") val generateArticleId: Int,
    @SerializedName("old_content") val oldContent: String,
    @SerializedName("offset_start") val offsetStart: Int,
    @SerializedName("offset_end") val offsetEnd: Int,
    @SerializedName("paragraph_index") val paragraphIndex: Int? = null,
    @SerializedName("old_content_hash") val oldContentHash: String = "",
    @SerializedName("extra_rule") val extraRule: String = "",
    @SerializedName("style_tendency") val styleTendency: Int = 1,
    @SerializedName("try") val retryFlag: Int? = null
)
