package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 提交意见反馈响应
 */
data class FeedbackCreateResponse(
    val id: Int,
    @SerializedName("user_id")
    val userId: Int? = null,
    val content: String = "",
    @SerializedName("is_read")
    val isRead: Int = 0
)
