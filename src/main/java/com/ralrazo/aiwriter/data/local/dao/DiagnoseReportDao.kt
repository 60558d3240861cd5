/*
 * Declares suspend operations on the diagnose_reports table: saves that replace conflicting rows,
 * a lookup by article_id that yields one report or null, and deletes for one article or for every
 * row.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.DiagnoseReportEntity

@Dao
interface DiagnoseReportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: DiagnoseReportEntity)

    @Query("SELECT * FROM diagnose_reports WHERE article_id = :articleId")
    suspend fun getByArticle(articleId: String): DiagnoseReportEntity?

    @Query("DELETE FROM diagnose_reports WHERE article_id = :articleId")
    suspend fun deleteByArticle(articleId: String)

    @Query("DELETE FROM diagnose_reports")
    suspend fun deleteAll()
}
