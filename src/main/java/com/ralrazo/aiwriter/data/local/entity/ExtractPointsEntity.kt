/*
 * Room table of extracted points text, keyed by article id together with extract type, so one
 * article holds one row per type, type 0 by default.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "extract_points",
    primaryKeys = ["article_id", "extract_type"],
)
data class ExtractPointsEntity(
    @ColumnInfo(name = "article_id") val articleId: String,
    @ColumnInfo(name = "extract_type") val extractType: Int = 0,
    val points: String,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
