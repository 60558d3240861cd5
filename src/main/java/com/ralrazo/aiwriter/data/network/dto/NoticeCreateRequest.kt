/*
 * Notice-creation request body; Gson writes targetUser and expireTime under snake_case JSON keys.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class NoticeCreateRequest(
    val title: String,
    val content: String,
    @SerializedName("target_user") val targetUser: Int,
    @SerializedName("expire_time") val expireTime: String
)
