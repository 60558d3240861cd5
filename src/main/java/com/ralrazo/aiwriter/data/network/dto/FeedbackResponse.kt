/*
 * Holds one feedback entry from the feedback list response, with defaults for fields the JSON
 * leaves out, and turns it into a FeedbackMessage.
 */
package com.ralrazo.aiwriter.data.network.dto

import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.google.gson.annotations.SerializedName

/**
 * 获取意见反馈列表 响应
 */
data class FeedbackResponse(
    val id: Int,
    @SerializedName("user_id")
    val userId: Int = 0,
    @SerializedName("user_type")
    val userType: Int = 0,
    @SerializedName("is_read")
    val isRead: Int = 0,
    val content: String = "",
    val ctime: String = "",
    val mtime: String = ""
) {
    /**
     * Copies the id, user and read fields unchanged; only ctime and mtime change form, passing
     * through parseIsoTimeToMillis to become time values.
     */
    fun toDomain(): FeedbackMessage {
        return FeedbackMessage(
            id = id,
            userId = userId,
            userType = userType,
            isRead = isRead,
            content = content,
            ctime = parseIsoTimeToMillis(ctime),
            mtime = parseIsoTimeToMillis(mtime)
        )
    }
}
