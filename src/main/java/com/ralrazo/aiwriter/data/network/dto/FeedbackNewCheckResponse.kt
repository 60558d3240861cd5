package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 是否有新回复 响应
 */
data class FeedbackNewCheckResponse(
    @SerializedName("has_new")
    val hasNew: Int
)
