package com.ralrazo.aiwriter.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by articleId, so there is one report row per article.
 */
@Entity(tableName = "diagnose_reports")
data class DiagnoseReportEntity(
    @PrimaryKey val articleId: String,
    val reportJson: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
