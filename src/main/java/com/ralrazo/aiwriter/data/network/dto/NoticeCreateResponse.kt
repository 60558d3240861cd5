/*
 * Notice-creation reply parsed by Gson, mapping target_user onto targetUser.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.google.gson.annotations.SerializedName

data class NoticeCreateResponse(
    val id: Int,
    val title: String,
    @SerializedName("target_user") val targetUser: Int
)
