/*
 * Room table that keeps one diagnose report per article id as JSON text, with an update time that
 * defaults to creation milliseconds.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diagnose_reports")
data class DiagnoseReportEntity(
    @PrimaryKey @ColumnInfo(name = "article_id") val articleId: String,
    @ColumnInfo(name = "report_json") val reportJson: String,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
