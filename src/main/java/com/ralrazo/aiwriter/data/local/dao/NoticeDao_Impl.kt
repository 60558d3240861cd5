/*
 * Stores, reads and clears rows of the notices table for NoticeDao, running each call through
 * performSuspending on the given RoomDatabase. insertAll sends the whole list through one prebuilt
 * insert adapter, getAll maps every row back to a NoticeEntity, newest publish_time first, and
 * deleteAll empties the table. Reads pass read-only with no transaction and writes pass writable
 * inside one. Statements that are prepared by hand are closed in a finally block, so a thrown
 * error still releases them.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.NoticeEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class NoticeDao_Impl(
  __db: RoomDatabase,
) : NoticeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNoticeEntity: EntityInsertAdapter<NoticeEntity>
  init {
    this.__db = __db
    // The adapter is built once in init and reused by every insertAll call. INSERT OR REPLACE
    // makes a notice whose key already exists overwrite the stored row instead of failing.
    this.__insertAdapterOfNoticeEntity = object : EntityInsertAdapter<NoticeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `notices` (`id`,`title`,`content`,`publish_time`,`expire_time`) VALUES (?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list, so id goes to 1 and expire_time to 5.
      // The Int id is widened to Long for binding.
      protected override fun bind(statement: SQLiteStatement, entity: NoticeEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
        statement.bindLong(4, entity.publishTime)
        statement.bindLong(5, entity.expireTime)
      }
    }
  }

  /**
   * The list is written inside one write transaction. An empty list inserts nothing.
   */
  public override suspend fun insertAll(notices: List<NoticeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNoticeEntity.insert(_connection, notices)
  }

  public override suspend fun getAll(): List<NoticeEntity> {
    val _sql: String = "SELECT * FROM notices ORDER BY publish_time DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column index is looked up by name once, before the loop. A column that is missing
        // throws here instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfPublishTime: Int = getColumnIndexOrThrow(_stmt, "publish_time")
        val _columnIndexOfExpireTime: Int = getColumnIndexOrThrow(_stmt, "expire_time")
        val _result: MutableList<NoticeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoticeEntity
          val _tmpId: Int
          // id comes back as a 64-bit value and is narrowed to Int, which mirrors the widening
          // done in bind.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpPublishTime: Long
          _tmpPublishTime = _stmt.getLong(_columnIndexOfPublishTime)
          val _tmpExpireTime: Long
          _tmpExpireTime = _stmt.getLong(_columnIndexOfExpireTime)
          _item = NoticeEntity(_tmpId,_tmpTitle,_tmpContent,_tmpPublishTime,_tmpExpireTime)
          _result.add(_item)
        }
        // When there are no rows the loop never runs and an empty list is returned.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * step() runs the DELETE once. Its result is ignored because a DELETE yields no rows.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM notices"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every field maps straight to an integer or text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
