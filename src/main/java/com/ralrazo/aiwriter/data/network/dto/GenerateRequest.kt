/*
 * Request body for a generation call, turned into JSON by Gson under the snake_case keys named in
 * each SerializedName annotation.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Only profileId, draftTitle and articleIds have no default. The other fields default to empty
 * text or an empty list, to 1 for styleTendency and generateContentScope, to 0 for the remaining
 * integers, and to null for sourceGenerateArticleId.
 */
data class GenerateRequest(
    @SerializedName("profile_id") val profileId: Int,
    @SerializedName("draft_title") val draftTitle: String,
    @SerializedName("draft_content") val draftContent: String = "",
    @SerializedName("article_ids") val articleIds: List<Int>,
    @SerializedName("extra_rule") val extraRule: String = "",
    @SerializedName("style_tendency") val styleTendency: Int = 1,
    @SerializedName("generate_content_scope") val generateContentScope: Int = 1,
    @SerializedName("keep_version") val keepVersion: Int = 0,
    @SerializedName("material_ids") val materialIds: List<Int> = emptyList(),
    @SerializedName("material_usage_mode") val materialUsageMode: Int = 0,
    @SerializedName("is_free") val isFree: Int = 0,
    @SerializedName("source_generate_article_id") val sourceGenerateArticleId: Int? = null
)
