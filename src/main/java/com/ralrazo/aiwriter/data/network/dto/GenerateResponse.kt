/*
 * Response body of a generation call, read from JSON by Gson using the snake_case keys in the
 * SerializedName annotations.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Both ids, draftTitle and draftContent have no default. referenceTitles defaults to an empty
 * list, and the last three fields are nullable with null as their default.
 */
data class GenerateResponse(
    @SerializedName("generate_article_style_id") val generateArticleStyleId: Int,
    @SerializedName("generate_article_id") val generateArticleId: Int,
    @SerializedName("draft_title") val draftTitle: String,
    @SerializedName("draft_content") val draftContent: String,
    @SerializedName("reference_titles") val referenceTitles: List<String> = emptyList(),
    @SerializedName("extra_rule") val extraRule: String? = null,
    @SerializedName("style_tendency") val styleTendency: Int? = null,
    @SerializedName("generate_content_scope") val generateContentScope: Int? = null
)
