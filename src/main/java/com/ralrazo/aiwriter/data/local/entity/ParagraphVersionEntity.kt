/*
 * Room table of stored paragraph versions. Each row records one content text with its hash, a
 * source code defaulting to 0 and a creation time in milliseconds.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 段落历史版本。
 *
 * 索引 (article_id, latest_hash) 用于按段落分组查询。
 */
@Entity(
    tableName = "paragraph_versions",
    indices = [Index(value = ["article_id", "latest_hash"])],
)
data class ParagraphVersionEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "version_id") val versionId: Long = 0,
    @ColumnInfo(name = "article_id") val articleId: String,
    @ColumnInfo(name = "latest_hash") val latestHash: String,
    val content: String,
    @ColumnInfo(name = "content_hash") val contentHash: String,
    val source: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
)
