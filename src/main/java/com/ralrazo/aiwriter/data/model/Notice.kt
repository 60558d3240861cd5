package com.ralrazo.aiwriter.data.model

/**
 * 公告实体
 */
data class Notice(
    val id: Int,
    val title: String,
    val content: String,
    val publishTime: Long,
    val expireTime: Long
)
