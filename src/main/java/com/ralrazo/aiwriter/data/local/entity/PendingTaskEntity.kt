/*
 * Room table of queued jobs: each row holds a task type, a wait-or-done status and the id of the
 * item worked on, and starts waiting, stamped with the current time unless one is given.
 */
package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on target_id and task_type serve lookups by target item or by task type without a full
 * scan.
 */
@Entity(
    tableName = "pending_tasks",
    indices = [Index(value = ["target_id"]), Index(value = ["task_type"])]
)
data class PendingTaskEntity(
    @PrimaryKey(true)
    @ColumnInfo(name = "task_id")
    val taskId: Int = 0,

    /**
     * 任务类型：
     * 0: 范文文风提取
     * 1: 文章生成
     * 2: 段落操作
     * 3: 标题推荐
     */
    @ColumnInfo(name = "task_type")
    val taskType: Int,

    /**
     * 任务状态：0、等待中；1、已完成
     */
    @ColumnInfo(name = "status")
    val status: Int = 0,

    // 任务对应的目标id：类型0为范文id，其余为生成文章id
    @ColumnInfo(name = "target_id")
    val targetId: String,

    @ColumnInfo("is_touched")
    val isTouched: Int = -1,

    @ColumnInfo(name = "est_words", defaultValue = "0")
    val estWords: Int = 0,

    @ColumnInfo(name = "created_at", defaultValue = "0")
    val createdAt: Long = System.currentTimeMillis()
)
