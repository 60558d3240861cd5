/*
 * Declares suspend access to the notices table: batch inserts that replace conflicting rows, a
 * read that puts the newest notices first, and a wipe of every notice.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.NoticeEntity

/** 通知数据访问对象。 */
@Dao
interface NoticeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notices: List<NoticeEntity>)

    /**
     * Most recently published notices come first.
     */
    @Query("SELECT * FROM notices ORDER BY publish_time DESC")
    suspend fun getAll(): List<NoticeEntity>

    @Query("DELETE FROM notices")
    suspend fun deleteAll()
}
