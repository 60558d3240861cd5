package com.ralrazo.aiwriter.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id comes from the Notice itself, so saving keeps the same key.
 */
@Entity(tableName = "notices")
data class NoticeEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val content: String,
    val publishTime: Long,
    val expireTime: Long,
)
