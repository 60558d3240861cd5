package com.ralrazo.aiwriter.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is copied from the message, never generated here.
 */
@Entity(tableName = "feedback")
data class FeedbackEntity(
    @PrimaryKey val id: Int,
    val userId: Int,
    val userType: Int,
    val isRead: Int,
    val content: String,
    val ctime: Long,
    val mtime: Long,
)
