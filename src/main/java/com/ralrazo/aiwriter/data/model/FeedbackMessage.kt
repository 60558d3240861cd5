package com.ralrazo.aiwriter.data.model

/**
 * 反馈消息记录
 * @param isRead 1：未读；2：已读。
 * @param userType 用户类型：1：D；2：A。
 */
data class FeedbackMessage(
    val id: Int,
    val userId: Int,
    val userType: Int,
    val isRead: Int,
    val content: String,
    val ctime: Long,
    val mtime: Long
)
