package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 段落待处理操作的查询结果
 */
data class ParagraphPendingResponse(
    @SerializedName("has_pending") val hasPending: Int = 0,
    @SerializedName("old_content") val oldContent: String = "",
    @SerializedName("old_content_hash") val oldContentHash: String = "",
    @SerializedName("new_content") val newContent: String = "",
    @SerializedName("done") val done: Int? = null,
    @SerializedName("extra_rule") val extraRule: String = "",
    @SerializedName("style_tendency") val styleTendency: Int? = null,
    @SerializedName("op_type") val opType: Int = 1,
    @SerializedName("offset") val offset: String = "",
    @SerializedName("paragraph_index") val paragraphIndex: Int? = null
)
