/*
 * Keeps a local table of pending tasks and their read state, and checks a single task's status
 * with the backend. All DAO access goes through requireDao, so every suspend call waits until init
 * has supplied the database and context. insertTask writes a new row with status 0 and starts
 * PollingService. The other methods move rows to status 1 with is_touched 0, mark them touched, or
 * delete them. queryServerTaskStatus returns the backend's done/opType for one task, and deletes
 * the local row only when the server answers HTTP 404 with a positive business code.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.PollingService
import com.google.gson.Gson

object PendingTaskRepository {

  private const val TAG = "PendingTaskRepo"

  /**
   * Both fields stay null until init assigns them, and they are not reset afterwards.
   */
  private var dao: com.ralrazo.aiwriter.data.local.dao.PendingTaskDao? = null
  private var appContext: android.content.Context? = null

  /**
   * Lets callers that arrive before init suspend instead of failing. complete has no effect after
   * the first call, so a later init swaps the DAO without signalling again.
   */
  private val initDeferred = kotlinx.coroutines.CompletableDeferred<Unit>()

  fun init(database: com.ralrazo.aiwriter.data.local.AppDatabase, context: android.content.Context) {
    dao = database.pendingTaskDao()
    appContext = context.applicationContext
    initDeferred.complete(Unit)
  }

  /**
   * The !! cannot throw once the await returns, because init assigns dao before completing the
   * deferred.
   */
  private suspend fun requireDao(): com.ralrazo.aiwriter.data.local.dao.PendingTaskDao {
    initDeferred.await()
    return dao!!
  }

  // ───────────────────────────────────────────────
  // CRUD
  // ───────────────────────────────────────────────

  suspend fun insertTask(
    taskType: Int,
    targetId: String,
    articleTitle: String = "",
    estWords: Int = 0,
  ): Long {
    // New rows start with status 0 and is_touched -1. The returned Long is the insert result from
    // the DAO.
    val taskId = requireDao().insert(
      com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity(
        taskType = taskType,
        status = 0,
        targetId = targetId,
        isTouched = -1,
        estWords = estWords,
      ),
    )
    Log.d(TAG, "insertTask: taskId=$taskId, taskType=$taskType, targetId=$targetId, estWords=$estWords")
    // appContext is already set whenever requireDao has returned, so in practice this always
    // starts polling.
    appContext?.let { PollingService.start(it) }
    return taskId
  }

  suspend fun deleteAllTasks() {
    requireDao().deleteAll()
    Log.d(TAG, "deleteAllTasks: 任务表已清空")
  }

  suspend fun getUnfinishedTasks(): List<com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity> =
    requireDao().getUnfinishedTasks()

  suspend fun getByTargetId(
    targetId: String,
  ): com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity? =
    requireDao().getByTargetId(targetId)

  suspend fun getByTaskTypeAndTargetId(
    taskType: Int,
    targetId: String,
  ): com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity? =
    requireDao().getByTaskTypeAndTargetId(taskType, targetId)

  // ───────────────────────────────────────────────
  // 状态更新
  // ───────────────────────────────────────────────

  /** 检查是否有未读的已完成生成 */
  suspend fun hasUnreadGeneration(): Boolean = requireDao().countUnreadCompletedGenerations() > 0

  /** 统计未读已完成生成数量 */
  suspend fun countUnreadGenerations(): Int = requireDao().countUnreadCompletedGenerations()

  /** 获取所有未读已完成生成的主题 id */
  suspend fun getUnreadGenerationTargetIds(): List<String> =
    requireDao().getUnreadGenerationTargetIds()

  /** 统计未完成任务数量 */
  suspend fun countIncompleteTasks(): Int = requireDao().countIncompleteTasks()

  /** 标记指定 taskId 完成，并重置 is_touched=0 */
  suspend fun markTaskCompleted(taskId: Int) {
    requireDao().updateStatusAndTouched(taskId, 1, 0)
    Log.d(TAG, "markTaskCompleted: taskId=$taskId")
  }

  /** 标记会话为已查看。已完成记录直接删除，未完成只设为已读。 */
  suspend fun markAsTouched(targetId: String, taskType: Int) {
    // Completed rows (status 1) are deleted rather than flagged. Any other status is kept as it
    // is, and only is_touched becomes 1.
    val entity = requireDao().getByTaskTypeAndTargetId(taskType, targetId)
    if (entity != null) {
      if (entity.status == 1) {
        // 已完成记录精准删除
        requireDao().deleteByTaskTypeAndTargetId(entity.taskType, targetId)
        Log.d(TAG, "markAsTouched: 已完成记录精准删除, taskType=${entity.taskType}, targetId=$targetId")
      } else {
        requireDao().updateStatusAndTouched(entity.taskId, entity.status, 1)
        Log.d(TAG, "markAsTouched: 标记已看, taskType=${entity.taskType}, status=${entity.status}, targetId=$targetId")
      }
    } else {
      Log.w(TAG, "markAsTouched: 未找到匹配记录! taskType=$taskType, targetId=$targetId")
    }
  }

  /** 标记全部生成任务为"已查看" */
  suspend fun markAllGenerationTasksAsTouched() {
    requireDao().markAllGenerationTasksAsTouched()
  }

  suspend fun deleteByTargetId(targetId: String) {
    requireDao().deleteByTargetId(targetId)
    Log.d(TAG, "deleteByTargetId: targetId=$targetId")
  }

  suspend fun deleteByTaskTypeAndTargetId(taskType: Int, targetId: String) {
    requireDao().deleteByTaskTypeAndTargetId(taskType, targetId)
    Log.d(TAG, "deleteByTaskTypeAndTargetId: taskType=$taskType, targetId=$targetId")
  }

  /** 删除已标记为已查看的已完成记录。 */
  suspend fun deleteCompletedTouched() {
    requireDao().deleteCompletedTouched()
  }

  /** 获取本地所有任务的 targetId 列表 */
  suspend fun getAllTargetIds(): List<String> = requireDao().getAllTargetIds()

  /** 确保指定会话的任务为已完成且未读状态；没有记录时插入一条 */
  suspend fun ensureTaskUnread(targetId: String, taskType: Int) {
    // If no row exists, it inserts one already at status 1 and is_touched 0. Unlike insertTask,
    // this does not start PollingService.
    val existing = requireDao().getByTaskTypeAndTargetId(taskType, targetId)
    if (existing != null) {
      // Writes only when needed. For example, status 1 with is_touched 1 becomes 1/0, but a row
      // already at 1/0 is left alone.
      if (existing.status != 1 || existing.isTouched != 0) {
        requireDao().updateStatusAndTouched(existing.taskId, 1, 0)
        Log.d(TAG, "ensureTaskUnread: 更新 taskId=${existing.taskId}, taskType=$taskType, targetId=$targetId")
      } else {
        Log.d(TAG, "ensureTaskUnread: 已是未读状态, taskType=$taskType, targetId=$targetId")
      }
    } else {
      // 没有记录时，插入一条已完成的
      requireDao().insert(
        com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity(
          taskType = taskType,
          status = 1,
          targetId = targetId,
          isTouched = 0,
        ),
      )
      Log.d(TAG, "ensureTaskUnread: 插入新记录, taskType=$taskType, targetId=$targetId")
    }
  }

  // ───────────────────────────────────────────────
  // 后端主动查询：对已知 pending 记录单独确认状态（HTTP 404 且业务 code>0 视为该记录无效 → 删除）
  // ───────────────────────────────────────────────

  data class ServerTaskStatus(val done: Int, val opType: Int?)

  /**
   * Returns a value only when the response code is 0 with non-null data. Every other outcome
   * returns null.
   */
  suspend fun queryServerTaskStatus(taskType: Int, targetId: String): ServerTaskStatus? {
    return try {
      val response = com.ralrazo.aiwriter.data.network.RetrofitClient.apiService.getTaskStatus(taskType, targetId)
      if (response.code == 0 && response.data != null) {
        val d = response.data!!
        ServerTaskStatus(done = d.done, opType = d.opType)
      } else {
        Log.w(TAG, "queryServerTaskStatus 返回非成功码: code=${response.code}, msg=${response.message}")
        null
      }
    } catch (e: retrofit2.HttpException) {
      if (e.code() == 404) {
        // 只有服务端业务 code >0 的 404 才清理
        val bodyJson = e.response()?.errorBody()?.string() ?: ""
        val bizCode = try { Gson().fromJson(bodyJson, ErrorBody::class.java)?.code ?: 0 } catch (_: Exception) { 0 }
        // For example, a 404 body of {"code":3} deletes the local row, while {"code":0} or no body
        // leaves it in place.
        if (bizCode <= 0) {
          Log.w(TAG, "queryServerTaskStatus HTTP 404 但 code=$bizCode，暂不删除: targetId=$targetId")
        } else {
          Log.w(TAG, "queryServerTaskStatus 记录无效(HTTP 404, code=$bizCode): 精准删除 pending 记录, taskType=$taskType, targetId=$targetId")
          deleteByTaskTypeAndTargetId(taskType, targetId)
        }
        null
      } else {
        Log.e(TAG, "queryServerTaskStatus HttpException: code=${e.code()}, msg=${e.message()}", e)
        null
      }
    } catch (e: Exception) {
      Log.e(TAG, "queryServerTaskStatus 异常: ${e.message}", e)
      null
    }
  }

  /**
   * The defaults let Gson produce code 0 when the field is absent from the error body.
   */
  private data class ErrorBody(val code: Int = 0, val message: String = "")

}
