/*
 * Room row for one notice, keyed by an id set by the caller, with publish and expire times stored
 * as Long values.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notices")
data class NoticeEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val content: String,
    @ColumnInfo(name = "publish_time") val publishTime: Long,
    @ColumnInfo(name = "expire_time") val expireTime: Long,
)
