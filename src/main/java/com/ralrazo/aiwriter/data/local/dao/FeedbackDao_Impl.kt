/*
 * Implements FeedbackDao by preparing SQL directly on connections handed out by performSuspending.
 * The read runs read-only, while the batch insert and both deletes run in a transaction. A single
 * insert adapter, created in the constructor, applies the same INSERT OR REPLACE statement to
 * every message in a batch. getAll maps each result row back to a FeedbackEntity by column name,
 * and every method closes its statement before returning.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.FeedbackEntity
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
public class FeedbackDao_Impl(
  __db: RoomDatabase,
) : FeedbackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFeedbackEntity: EntityInsertAdapter<FeedbackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFeedbackEntity = object : EntityInsertAdapter<FeedbackEntity>() {
      // Seven columns are listed, and bind must fill positions 1 to 7 in exactly this order. OR
      // REPLACE lets a message overwrite an existing row it clashes with on a unique constraint.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `feedback_messages` (`id`,`user_id`,`user_type`,`is_read`,`content`,`ctime`,`mtime`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeedbackEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        statement.bindLong(3, entity.userType.toLong())
        // isRead is held as an Int rather than a Boolean, so it binds as an integer and is read
        // back with toInt.
        statement.bindLong(4, entity.isRead.toLong())
        statement.bindText(5, entity.content)
        statement.bindLong(6, entity.ctime)
        statement.bindLong(7, entity.mtime)
      }
    }
  }

  /**
   * The whole list is inserted inside one transaction, so a failure on any message rolls back the
   * batch instead of leaving part of it saved.
   */
  public override suspend fun insertAll(messages: List<FeedbackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedbackEntity.insert(_connection, messages)
  }

  public override suspend fun getAll(): List<FeedbackEntity> {
    // The query sorts on ctime alone, so rows that share a ctime have no defined order relative to
    // each other.
    val _sql: String = "SELECT * FROM feedback_messages ORDER BY ctime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by column name once, before the loop, and reused for every row; a
        // missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCtime: Int = getColumnIndexOrThrow(_stmt, "ctime")
        val _columnIndexOfMtime: Int = getColumnIndexOrThrow(_stmt, "mtime")
        val _result: MutableList<FeedbackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedbackEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpUserType: Int
          _tmpUserType = _stmt.getLong(_columnIndexOfUserType).toInt()
          val _tmpIsRead: Int
          _tmpIsRead = _stmt.getLong(_columnIndexOfIsRead).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCtime: Long
          _tmpCtime = _stmt.getLong(_columnIndexOfCtime)
          val _tmpMtime: Long
          _tmpMtime = _stmt.getLong(_columnIndexOfMtime)
          _item = FeedbackEntity(_tmpId,_tmpUserId,_tmpUserType,_tmpIsRead,_tmpContent,_tmpCtime,_tmpMtime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByUserId(userId: Int) {
    val _sql: String = "DELETE FROM feedback_messages WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // userId is widened to Long because integer parameters bind as 64-bit values. A user_id
        // with no rows simply deletes nothing.
        _stmt.bindLong(_argIndex, userId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM feedback_messages"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
