/*
 * Carries out ParagraphVersionDao against the paragraph_versions table. Each method prepares its
 * SQL, binds arguments to the placeholders in the order they appear in the SQL text, steps the
 * statement and closes it in finally. All of this runs inside performSuspending, with queries
 * read-only and writes in a write transaction. Inserts go through one adapter built in init, which
 * maps a versionId of 0 to NULL. Reads rebuild each ParagraphVersionEntity from columns looked up
 * by name.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ParagraphVersionDao_Impl(
  __db: RoomDatabase,
) : ParagraphVersionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfParagraphVersionEntity: EntityInsertAdapter<ParagraphVersionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfParagraphVersionEntity = object :
        EntityInsertAdapter<ParagraphVersionEntity>() {
      // nullif(?, 0) writes NULL into version_id when the entity's versionId is 0. Any other value
      // is written as given, and under OR REPLACE a key conflict replaces the old row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `paragraph_versions` (`version_id`,`article_id`,`latest_hash`,`content`,`content_hash`,`source`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // source is an Int, widened to Long for binding. The other fields bind as text or long in
      // the order of the column list.
      protected override fun bind(statement: SQLiteStatement, entity: ParagraphVersionEntity) {
        statement.bindLong(1, entity.versionId)
        statement.bindText(2, entity.articleId)
        statement.bindText(3, entity.latestHash)
        statement.bindText(4, entity.content)
        statement.bindText(5, entity.contentHash)
        statement.bindLong(6, entity.source.toLong())
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id that insertAndReturnId reports for the newly inserted row.
   */
  public override suspend fun insert(version: ParagraphVersionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfParagraphVersionEntity.insertAndReturnId(_connection, version)
    _result
  }

  /**
   * Returns one group oldest-first by version_id. A pair with no rows gives an empty list.
   */
  public override suspend fun getGroup(articleId: String, latestHash: String):
      List<ParagraphVersionEntity> {
    val _sql: String =
        "SELECT * FROM paragraph_versions WHERE article_id = ? AND latest_hash = ? ORDER BY version_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1. articleId fills the first and latestHash the second,
        // matching their order in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 2
        _stmt.bindText(_argIndex, latestHash)
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "article_id")
        val _columnIndexOfLatestHash: Int = getColumnIndexOrThrow(_stmt, "latest_hash")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "content_hash")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<ParagraphVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ParagraphVersionEntity
          val _tmpVersionId: Long
          _tmpVersionId = _stmt.getLong(_columnIndexOfVersionId)
          val _tmpArticleId: String
          _tmpArticleId = _stmt.getText(_columnIndexOfArticleId)
          val _tmpLatestHash: String
          _tmpLatestHash = _stmt.getText(_columnIndexOfLatestHash)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpSource: Int
          // source is read as a 64-bit value and narrowed back to Int.
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ParagraphVersionEntity(_tmpVersionId,_tmpArticleId,_tmpLatestHash,_tmpContent,_tmpContentHash,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun existsGroup(articleId: String, latestHash: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM paragraph_versions WHERE article_id = ? AND latest_hash = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 2
        _stmt.bindText(_argIndex, latestHash)
        val _result: Boolean
        // EXISTS yields a single row holding 0 or 1, which is turned into a Boolean. If step finds
        // no row, the result is false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT gives one entry per group key. The query has no ORDER BY, so the order of the keys is
   * whatever SQLite returns.
   */
  public override suspend fun getGroupKeys(articleId: String): List<String> {
    val _sql: String =
        "SELECT DISTINCT latest_hash FROM paragraph_versions WHERE article_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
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

  /**
   * Binding follows the SQL text rather than the parameter list: newHash fills the SET
   * placeholder, then articleId and oldHash fill the WHERE clause. Rows are only relabeled, so if
   * newHash already names a group of the same article, the two groups merge. If no row matches
   * oldHash, nothing changes.
   */
  public override suspend fun rekeyGroup(
    articleId: String,
    oldHash: String,
    newHash: String,
  ) {
    val _sql: String =
        "UPDATE paragraph_versions SET latest_hash = ? WHERE article_id = ? AND latest_hash = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newHash)
        _argIndex = 2
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 3
        _stmt.bindText(_argIndex, oldHash)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * articleId and latestHash are each bound twice, once for the outer DELETE and once for the
   * subquery. Placeholder 5 is the LIMIT. If the group holds keep rows or fewer, the subquery
   * returns all of them and nothing is deleted.
   */
  public override suspend fun trimToLatest(
    articleId: String,
    latestHash: String,
    keep: Int,
  ) {
    val _sql: String =
        "DELETE FROM paragraph_versions WHERE article_id = ? AND latest_hash = ? AND version_id NOT IN (SELECT version_id FROM paragraph_versions WHERE article_id = ? AND latest_hash = ? ORDER BY version_id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 2
        _stmt.bindText(_argIndex, latestHash)
        _argIndex = 3
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 4
        _stmt.bindText(_argIndex, latestHash)
        _argIndex = 5
        // keep is widened to Long to fill the LIMIT placeholder.
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the group whatever its size. A pair that matches no rows deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteGroup(articleId: String, latestHash: String) {
    val _sql: String =
        "DELETE FROM paragraph_versions WHERE article_id = ? AND latest_hash = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        _argIndex = 2
        _stmt.bindText(_argIndex, latestHash)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has the same effect as calling deleteGroup for every key that getGroupKeys returns for this
   * article, but in one statement.
   */
  public override suspend fun deleteByArticle(articleId: String) {
    val _sql: String = "DELETE FROM paragraph_versions WHERE article_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM paragraph_versions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Empties the table for all articles in one write transaction.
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
