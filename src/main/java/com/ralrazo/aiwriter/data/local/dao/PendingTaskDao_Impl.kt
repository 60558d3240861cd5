/*
 * Implements PendingTaskDao over SQL on the pending_tasks table. Each method gets a connection
 * through performSuspending, prepares one statement, binds its arguments by position, steps it,
 * and closes it in a finally block. Reads ask for a read-only connection with no transaction.
 * Writes ask for a writable connection inside a transaction. Rows become PendingTaskEntity objects
 * by looking up each column's index by name before stepping. The is_touched column ties several
 * methods together: the unread-generation queries, markAllGenerationTasksAsTouched and
 * deleteCompletedTouched all filter on it, so updateIsTouched and updateStatusAndTouched change
 * what those return.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity

import kotlin.reflect.KClass

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "REDUNDANT_NULLABLE",
  "UNCHECKED_CAST")
public class PendingTaskDao_Impl(
  __db: RoomDatabase,
) : PendingTaskDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insert and insertAll, so both write rows with the same SQL
   * and binding order.
   */
  private val __insertAdapterOfPendingTaskEntity: EntityInsertAdapter<PendingTaskEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingTaskEntity = object : EntityInsertAdapter<PendingTaskEntity>() {
      // INSERT OR REPLACE deletes any row that conflicts on a key or unique constraint and writes
      // the new one in its place. nullif(?, 0) turns a bound taskId of 0 into NULL, so a new
      // entity with taskId 0 is not stored with the literal key 0.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_tasks` (`task_id`,`task_type`,`status`,`target_id`,`is_touched`,`est_words`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingTaskEntity) {
        // The seven bind positions must match the column list in createQuery one to one.
        // Reordering either side without the other would silently store values in the wrong
        // columns.
        statement.bindLong(1, entity.taskId.toLong())
        statement.bindLong(2, entity.taskType.toLong())
        statement.bindLong(3, entity.status.toLong())
        statement.bindText(4, entity.targetId)
        // Every field binds as an integer or text, so no type converter takes part in writing a
        // row.
        statement.bindLong(5, entity.isTouched.toLong())
        statement.bindLong(6, entity.estWords.toLong())
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id that SQLite reports for the inserted row. When taskId was 0, this is how
   * the caller learns the key the row received.
   */
  public override suspend fun insert(task: PendingTaskEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    return@performSuspending __insertAdapterOfPendingTaskEntity.insertAndReturnId(_connection,
        task)
  }

  /**
   * The whole list is written inside one transaction, so an exception partway through rolls back
   * the rows already written. An empty list writes nothing.
   */
  public override suspend fun insertAll(tasks: List<PendingTaskEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingTaskEntity.insert(_connection, tasks)
  }

  public override suspend fun getUnfinishedTasks(): List<PendingTaskEntity> {
    // There is no ORDER BY, so callers must not rely on the order of the returned list.
    val _sql: String = "SELECT * FROM pending_tasks WHERE status = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name rather than position because SELECT * returns them in table
        // order. A missing column throws before any row is read.
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfIsTouched: Int = getColumnIndexOrThrow(_stmt, "is_touched")
        val _columnIndexOfEstWords: Int = getColumnIndexOrThrow(_stmt, "est_words")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<PendingTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingTaskEntity
          val _tmpTaskId: Int
          // Integers are stored as 64-bit values and narrowed with toInt, which keeps only the low
          // 32 bits. A stored 4294967297 would come back as 1.
          _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId).toInt()
          val _tmpTaskType: Int
          _tmpTaskType = _stmt.getLong(_columnIndexOfTaskType).toInt()
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpIsTouched: Int
          _tmpIsTouched = _stmt.getLong(_columnIndexOfIsTouched).toInt()
          val _tmpEstWords: Int
          _tmpEstWords = _stmt.getLong(_columnIndexOfEstWords).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PendingTaskEntity(taskId = _tmpTaskId, taskType = _tmpTaskType, status =
              _tmpStatus, targetId = _tmpTargetId, isTouched = _tmpIsTouched, estWords =
              _tmpEstWords, createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun countIncompleteTasks(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_tasks WHERE status = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch only guards against step
        // returning false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByTargetId(targetId: String): PendingTaskEntity? {
    val _sql: String =
        "SELECT * FROM pending_tasks WHERE target_id = ? ORDER BY task_id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions start at 1, matching the single placeholder in the query.
        _stmt.bindText(_argIndex, targetId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfIsTouched: Int = getColumnIndexOrThrow(_stmt, "is_touched")
        val _columnIndexOfEstWords: Int = getColumnIndexOrThrow(_stmt, "est_words")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: PendingTaskEntity?
        if (_stmt.step()) {
          val _tmpTaskId: Int
          _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId).toInt()
          val _tmpTaskType: Int
          _tmpTaskType = _stmt.getLong(_columnIndexOfTaskType).toInt()
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpIsTouched: Int
          _tmpIsTouched = _stmt.getLong(_columnIndexOfIsTouched).toInt()
          val _tmpEstWords: Int
          _tmpEstWords = _stmt.getLong(_columnIndexOfEstWords).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PendingTaskEntity(taskId = _tmpTaskId, taskType = _tmpTaskType, status =
              _tmpStatus, targetId = _tmpTargetId, isTouched = _tmpIsTouched, estWords =
              _tmpEstWords, createdAt = _tmpCreatedAt)
        } else {
          // A null result means no row has this target id. It is not an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByTaskTypeAndTargetId(taskType: Int, targetId: String):
      PendingTaskEntity? {
    // Like getByTargetId, but also narrowed by task_type. The binds must follow the placeholder
    // order: taskType first, then targetId.
    val _sql: String =
        "SELECT * FROM pending_tasks WHERE task_type = ? AND target_id = ? ORDER BY task_id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, taskType.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, targetId)
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "task_id")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfIsTouched: Int = getColumnIndexOrThrow(_stmt, "is_touched")
        val _columnIndexOfEstWords: Int = getColumnIndexOrThrow(_stmt, "est_words")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: PendingTaskEntity?
        if (_stmt.step()) {
          val _tmpTaskId: Int
          _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId).toInt()
          val _tmpTaskType: Int
          _tmpTaskType = _stmt.getLong(_columnIndexOfTaskType).toInt()
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpIsTouched: Int
          _tmpIsTouched = _stmt.getLong(_columnIndexOfIsTouched).toInt()
          val _tmpEstWords: Int
          _tmpEstWords = _stmt.getLong(_columnIndexOfEstWords).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PendingTaskEntity(taskId = _tmpTaskId, taskType = _tmpTaskType, status =
              _tmpStatus, targetId = _tmpTargetId, isTouched = _tmpIsTouched, estWords =
              _tmpEstWords, createdAt = _tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countUnreadCompletedGenerations(): Int {
    // Uses the same filter as getUnreadGenerationTargetIds and markAllGenerationTasksAsTouched.
    // Without writes in between, this count equals the size of that list.
    val _sql: String =
        "SELECT COUNT(*) FROM pending_tasks WHERE task_type = 1 AND status = 1 AND is_touched = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnreadGenerationTargetIds(): List<String> {
    // There is no DISTINCT, so a target id that appears in several matching rows is returned once
    // per row.
    val _sql: String =
        "SELECT target_id FROM pending_tasks WHERE task_type = 1 AND status = 1 AND is_touched = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTargetIds(): List<String> {
    // Returns the target id of every row, whatever its type or status. Duplicates are kept.
    val _sql: String = "SELECT target_id FROM pending_tasks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(taskId: Int, status: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_tasks SET status = ? WHERE task_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, taskId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets status and is_touched in one statement, so no reader can see one column changed without
   * the other.
   */
  public override suspend fun updateStatusAndTouched(
    taskId: Int,
    status: Int,
    isTouched: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_tasks SET status = ?, is_touched = ? WHERE task_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, isTouched.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, taskId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Matches on target_id alone, so every row for that target changes, whatever its task_type or
   * status.
   */
  public override suspend fun updateIsTouched(targetId: String, isTouched: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_tasks SET is_touched = ? WHERE target_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, isTouched.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, targetId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markAllGenerationTasksAsTouched(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_tasks SET is_touched = 1 WHERE task_type = 1 AND status = 1 AND is_touched = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteByTargetId(targetId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_tasks WHERE target_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, targetId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds taskType at position 1 and targetId at position 2, in the same order as the placeholders
   * in the DELETE.
   */
  public override suspend fun deleteByTaskTypeAndTargetId(taskType: Int, targetId: String):
      Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_tasks WHERE task_type = ? AND target_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, taskType.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, targetId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteCompletedTouched(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_tasks WHERE status = 1 AND is_touched = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_tasks"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to an Int, Long or String field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
