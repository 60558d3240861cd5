/*
 * Stores the set of read notice ids: getAll returns every stored id, insertAll adds ids and
 * replaces conflicting rows, and deleteAll empties the table.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity

@Dao
interface ReadNoticeIdDao {
    @Query("SELECT notice_id FROM read_notice_ids")
    suspend fun getAll(): List<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(ids: List<ReadNoticeIdEntity>)

    @Query("DELETE FROM read_notice_ids")
    suspend fun deleteAll()
}
