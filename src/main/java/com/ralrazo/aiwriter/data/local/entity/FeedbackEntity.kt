/*
 * Room row for one feedback message, keyed by an id set by the caller rather than generated. The
 * user_id index helps lookups by user, and is_read is stored as an Int.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "feedback_messages", indices = [Index(value = ["user_id"])])
data class FeedbackEntity(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "user_id") val userId: Int,
    @ColumnInfo(name = "user_type") val userType: Int,
    @ColumnInfo(name = "is_read") val isRead: Int,
    val content: String,
    val ctime: Long,
    val mtime: Long,
)
