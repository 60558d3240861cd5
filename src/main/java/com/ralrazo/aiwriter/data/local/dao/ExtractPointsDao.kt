/*
 * Declares suspend access to the extract_points table: saves that replace conflicting rows, plus
 * reads and deletes filtered by article_id. A read returns every matching row as a list, possibly
 * empty.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.ExtractPointsEntity

@Dao
interface ExtractPointsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: ExtractPointsEntity)

    @Query("SELECT * FROM extract_points WHERE article_id = :articleId")
    suspend fun getByArticle(articleId: String): List<ExtractPointsEntity>

    @Query("DELETE FROM extract_points WHERE article_id = :articleId")
    suspend fun deleteByArticle(articleId: String)

    @Query("DELETE FROM extract_points")
    suspend fun deleteAll()
}
