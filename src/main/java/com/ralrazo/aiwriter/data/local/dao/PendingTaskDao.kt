package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity

@Dao
interface PendingTaskDao {
    /**
     * REPLACE removes a row that clashes on a unique key before inserting, and the returned Long
     * is the new row's rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: PendingTaskEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<PendingTaskEntity>)

    /**
     * 获取所有未完成的任务（包括未开始、进行中、失败）
     */
    @Query("SELECT * FROM pending_tasks WHERE status IN (0, 1, 3)")
    suspend fun getUnfinishedTasks(): List<PendingTaskEntity>

    /**
     * LIMIT 1 returns just one row even if several task types share the targetId, with no order to
     * decide which.
     */
    @Query("SELECT * FROM pending_tasks WHERE target_id = :targetId LIMIT 1")
    suspend fun getByTargetId(targetId: String): PendingTaskEntity?

    @Query("SELECT * FROM pending_tasks WHERE task_type = :taskType AND target_id = :targetId LIMIT 1")
    suspend fun getByTaskTypeAndTargetId(taskType: Int, targetId: String): PendingTaskEntity?

    @Query("UPDATE pending_tasks SET status = :status WHERE id = :taskId")
    suspend fun updateStatus(taskId: Int, status: Int)

    @Query("UPDATE pending_tasks SET status = :status, is_touched = :isTouched WHERE id = :taskId")
    suspend fun updateStatusAndTouched(taskId: Int, status: Int, isTouched: Int)

    /**
     * No DISTINCT, so a target with several matching tasks appears more than once.
     */
    @Query("SELECT target_id FROM pending_tasks WHERE task_type IN (0, 1, 2)")
    suspend fun getAllTargetIds(): List<String>

    /**
     * Removes rows of every task_type for this target.
     */
    @Query("DELETE FROM pending_tasks WHERE target_id = :targetId")
    suspend fun deleteByTargetId(targetId: String)

    @Query("DELETE FROM pending_tasks WHERE task_type = :taskType AND target_id = :targetId")
    suspend fun deleteByTaskTypeAndTargetId(taskType: Int, targetId: String)

    /**
     * Rows with status 2 still at is_touched 0 stay, so countUnreadCompletedGenerations keeps
     * counting them.
     */
    @Query("DELETE FROM pending_tasks WHERE status = 2 AND is_touched = 1")
    suspend fun deleteCompletedTouched()

    @Query("DELETE FROM pending_tasks")
    suspend fun deleteAll()

    /**
     * 将所有已完成的生成任务标记为已触达
     */
    @Query("UPDATE pending_tasks SET is_touched = 1 WHERE status = 2 AND task_type = 0")
    suspend fun markAllGenerationTasksAsTouched()

    /**
     * 统计未完成的任务数量
     */
    @Query("SELECT count(*) FROM pending_tasks WHERE status IN (0, 1, 3)")
    suspend fun countIncompleteTasks(): Int

    /**
     * 统计未读的生成完成任务数量
     */
    @Query("SELECT count(*) FROM pending_tasks WHERE status = 2 AND task_type = 0 AND is_touched = 0")
    suspend fun countUnreadCompletedGenerations(): Int

    /**
     * 获取当前未读的生成任务 targetId 列表
     */
    @Query("SELECT target_id FROM pending_tasks WHERE status = 2 AND task_type = 0 AND is_touched = 0")
    suspend fun getUnreadGenerationTargetIds(): List<String>

    @Query("UPDATE pending_tasks SET is_touched = :isTouched WHERE target_id = :targetId")
    suspend fun updateIsTouched(targetId: String, isTouched: Int)
}
