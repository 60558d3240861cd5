package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 段落插入文字请求
 */
data class ParagraphInsertTextRequest(
    @SerializedName("generate_article_id") val generateArticleId: Int,
    @SerializedName("old_content") val oldContent: String,
    @SerializedName("offset") val offset: Int,
    @SerializedName("paragraph_index") val paragraphIndex: Int? = null,
    @SerializedName("old_content_hash") val oldContentHash: String = "",
    @SerializedName("extra_rule") val extraRule: String = "",
    @SerializedName("style_tendency") val styleTendency: Int = 1,
    @SerializedName("try") val retryFlag: Int? = null
)
