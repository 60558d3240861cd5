package com.ralrazo.aiwriter.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 段落历史版本。
 *
 * 唯一约束 (articleId, latestHash, contentHash) 防止同一版本下重复存储相同内容。
 */
@Entity(
    tableName = "paragraph_versions",
    indices = [Index(value = ["articleId", "latestHash", "contentHash"], unique = true)],
)
/**
 * versionId 0 lets Room assign the key on insert. createdAt is fixed when the object is built, not
 * when it is stored.
 */
data class ParagraphVersionEntity(
    @PrimaryKey(autoGenerate = true) val versionId: Long = 0,
    val articleId: String,
    val latestHash: String,
    val content: String,
    val contentHash: String,
    val source: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
