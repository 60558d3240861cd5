package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 提交意见反馈请求
 * - content：反馈内容（必填）
 * - user_id：可选，当前用户 id
 */
data class FeedbackCreateRequest(
    val content: String,
    @SerializedName("user_id")
    val userId: Int? = null
)
