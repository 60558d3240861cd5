/*
 * Stores read notice ids in Room; each id is a supplied, non-generated primary key.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "read_notice_ids")
data class ReadNoticeIdEntity(
    @PrimaryKey(false)
    @ColumnInfo(name = "notice_id")
    val noticeId: Int
)
