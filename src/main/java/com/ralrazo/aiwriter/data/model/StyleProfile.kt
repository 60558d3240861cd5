package com.ralrazo.aiwriter.data.model

import java.util.UUID

/**
 * 风格画像
 */
data class StyleProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String,
    val articleCount: Int = 0,
    val isSample: Int = 0,
    val color: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val mtime: Long = System.currentTimeMillis()
)
