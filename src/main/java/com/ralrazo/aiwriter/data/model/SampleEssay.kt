package com.ralrazo.aiwriter.data.model

import java.util.UUID

/**
 * 改文样本实体
 */
data class SampleEssay(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val title: String,
    val content: String = "",
    val shortContent: String = "",
    val done: Int = 0,
    val isSave: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val mtime: Long = System.currentTimeMillis()
)
