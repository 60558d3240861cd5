package com.ralrazo.aiwriter.data.local.entity

import androidx.room.Entity

/**
 * The composite key allows one row per article and extract type.
 */
@Entity(
    tableName = "extract_points",
    primaryKeys = ["articleId", "extractType"],
)
data class ExtractPointsEntity(
    val articleId: String,
    val extractType: Int = 0,
    val points: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
