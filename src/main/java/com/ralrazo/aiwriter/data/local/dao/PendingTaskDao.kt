/*
 * Declares queries on pending_tasks, where each row tracks one task by task_type and target_id,
 * together with a status and an is_touched flag. The queries read status 0 as unfinished, and
 * status 1 with is_touched 0 as finished but not yet touched. Only task_type 1 counts as a
 * generation. A row moves between these states through updateStatus, updateStatusAndTouched,
 * markAllGenerationTasksAsTouched and updateIsTouched, and deleteCompletedTouched removes it only
 * once both flags are 1.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity

@Dao
interface PendingTaskDao {
    /**
     * With REPLACE, a task whose key already exists overwrites the stored row. The returned Long
     * is the inserted row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: PendingTaskEntity): Long

    /**
     * Every task in the list is inserted under the same REPLACE rule as insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<PendingTaskEntity>)

    /**
     * 获取所有未完成的任务
     */
    @Query("SELECT * FROM pending_tasks WHERE status = 0")
    suspend fun getUnfinishedTasks(): List<PendingTaskEntity>

    /**
     * LIMIT 1 returns just one row even if several task types share the targetId: the newest.
     */
    @Query("SELECT * FROM pending_tasks WHERE target_id = :targetId ORDER BY task_id DESC LIMIT 1")
    suspend fun getByTargetId(targetId: String): PendingTaskEntity?

    @Query("SELECT * FROM pending_tasks WHERE task_type = :taskType AND target_id = :targetId ORDER BY task_id DESC LIMIT 1")
    suspend fun getByTaskTypeAndTargetId(taskType: Int, targetId: String): PendingTaskEntity?

    @Query("UPDATE pending_tasks SET status = :status WHERE task_id = :taskId")
    suspend fun updateStatus(taskId: Int, status: Int)

    /**
     * Sets both columns in one statement. For example, status 1 with isTouched 1 makes the row
     * eligible for deleteCompletedTouched right away.
     */
    @Query("UPDATE pending_tasks SET status = :status, is_touched = :isTouched WHERE task_id = :taskId")
    suspend fun updateStatusAndTouched(taskId: Int, status: Int, isTouched: Int)

    /**
     * Returns one entry per row, so a target with several tasks appears more than once.
     */
    @Query("SELECT target_id FROM pending_tasks")
    suspend fun getAllTargetIds(): List<String>

    /**
     * Removes tasks of every type and status for the target. deleteByTaskTypeAndTargetId narrows
     * this to one type.
     */
    @Query("DELETE FROM pending_tasks WHERE target_id = :targetId")
    suspend fun deleteByTargetId(targetId: String)

    @Query("DELETE FROM pending_tasks WHERE task_type = :taskType AND target_id = :targetId")
    suspend fun deleteByTaskTypeAndTargetId(taskType: Int, targetId: String)

    /**
     * Rows with status 1 still at is_touched 0 stay, so countUnreadCompletedGenerations keeps
     * counting them.
     */
    @Query("DELETE FROM pending_tasks WHERE status = 1 AND is_touched = 1")
    suspend fun deleteCompletedTouched()

    /**
     * Clears every task, finished or not.
     */
    @Query("DELETE FROM pending_tasks")
    suspend fun deleteAll()

    /**
     * 将所有已完成的生成任务标记为已触达
     */
    @Query("UPDATE pending_tasks SET is_touched = 1 WHERE task_type = 1 AND status = 1 AND is_touched = 0")
    suspend fun markAllGenerationTasksAsTouched()

    /**
     * 统计未完成的任务数量
     */
    @Query("SELECT COUNT(*) FROM pending_tasks WHERE status = 0")
    suspend fun countIncompleteTasks(): Int

    /**
     * 统计未读的生成完成任务数量
     */
    @Query("SELECT COUNT(*) FROM pending_tasks WHERE task_type = 1 AND status = 1 AND is_touched = 0")
    suspend fun countUnreadCompletedGenerations(): Int

    /**
     * 获取当前未读的生成任务 targetId 列表
     */
    @Query("SELECT target_id FROM pending_tasks WHERE task_type = 1 AND status = 1 AND is_touched = 0")
    suspend fun getUnreadGenerationTargetIds(): List<String>

    /**
     * Applies to every row with this target_id, whatever its task_type or status. Setting 0 on a
     * finished generation puts it back into countUnreadCompletedGenerations.
     */
    @Query("UPDATE pending_tasks SET is_touched = :isTouched WHERE target_id = :targetId")
    suspend fun updateIsTouched(targetId: String, isTouched: Int)
}
