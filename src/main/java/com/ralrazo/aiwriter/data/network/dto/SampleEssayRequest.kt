package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

/** 示例文章请求 */
data class SampleEssayRequest(
    @SerializedName("profile_id") val profileId: Int,
    val title: String,
    val content: String,
    @SerializedName("is_save") val isSave: Int = 1
)
