package com.ralrazo.aiwriter.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index helps queries that filter on task_type first, then status, target and is_touched, in
 * that order.
 */
@Entity(
    tableName = "pending_task",
    indices = [Index(value = ["task_type", "task_status", "target_id", "is_touched"])]
)
/**
 * Leaving taskId at 0 lets SQLite assign the id on insert.
 */
data class PendingTaskEntity(
    @PrimaryKey(true)
    @ColumnInfo(name = "task_id")
    val taskId: Int = 0,

    /**
     * 任务类型：
     * 1: 提取章节：实体
     * 2: 续写
     * 3: 润色
     * 4: 扩写
     * 5: 缩写
     * 6: 细节描写
     * 7: 提取章纲
     * 8: 提取章节：简介
     * 9: 提取章节：关系
     */
    @ColumnInfo(name = "task_type")
    val taskType: Int,

    /**
     * 任务状态：0 或 1、等待中；2、已中断；3、出错；4、已完成
     */
    @ColumnInfo(name = "task_status")
    val status: Int = 0,

    // 任务对应的目标id：章节id或系列id
    @ColumnInfo(name = "target_id")
    val targetId: String,

    @ColumnInfo("is_touched")
    val isTouched: Int = -1,

    @ColumnInfo("est_words")
    val estWords: Int = 0,

    @ColumnInfo("created_at")
    val createdAt: Long = System.currentTimeMillis()
)
