/*
 * Declares suspend access to feedback_messages: batch saves that replace conflicting rows, a full
 * read sorted by ctime with the oldest first, and deletes for one user_id or for every message.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.FeedbackEntity

@Dao
interface FeedbackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<FeedbackEntity>)

    @Query("SELECT * FROM feedback_messages ORDER BY ctime ASC")
    suspend fun getAll(): List<FeedbackEntity>

    @Query("DELETE FROM feedback_messages WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: Int)

    @Query("DELETE FROM feedback_messages")
    suspend fun deleteAll()
}
