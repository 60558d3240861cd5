/*
 * Implements ExtractPointsDao by running SQL on connections obtained through performSuspending.
 * The lookup runs read-only, and every write runs inside a transaction. One insert adapter, built
 * in the constructor, serves all upserts. The lookup collects every row for an article and turns
 * each row's columns back into an ExtractPointsEntity. Deletes bind their argument, step once and
 * close the statement.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.ExtractPointsEntity
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
public class ExtractPointsDao_Impl(
  __db: RoomDatabase,
) : ExtractPointsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfExtractPointsEntity: EntityInsertAdapter<ExtractPointsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfExtractPointsEntity = object : EntityInsertAdapter<ExtractPointsEntity>() {
      // OR REPLACE makes SQLite drop any row that clashes on a unique constraint before inserting,
      // so an upsert overwrites instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `extract_points` (`article_id`,`extract_type`,`points`,`updated_at`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExtractPointsEntity) {
        statement.bindText(1, entity.articleId)
        // extractType is an Int, widened to Long for the integer bind. The read path narrows it
        // back with toInt, so a value written from an Int comes back unchanged.
        statement.bindLong(2, entity.extractType.toLong())
        statement.bindText(3, entity.points)
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(record: ExtractPointsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExtractPointsEntity.insert(_connection, record)
  }

  public override suspend fun getByArticle(articleId: String): List<ExtractPointsEntity> {
    val _sql: String = "SELECT * FROM extract_points WHERE article_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "article_id")
        val _columnIndexOfExtractType: Int = getColumnIndexOrThrow(_stmt, "extract_type")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The list starts empty, so an article with no rows yields an empty list instead of null.
        val _result: MutableList<ExtractPointsEntity> = mutableListOf()
        // Each step advances to the next matching row and returns false after the last one, which
        // ends the loop. The query has no ORDER BY, so rows come back in whatever order SQLite
        // produces.
        while (_stmt.step()) {
          val _item: ExtractPointsEntity
          val _tmpArticleId: String
          _tmpArticleId = _stmt.getText(_columnIndexOfArticleId)
          val _tmpExtractType: Int
          _tmpExtractType = _stmt.getLong(_columnIndexOfExtractType).toInt()
          val _tmpPoints: String
          _tmpPoints = _stmt.getText(_columnIndexOfPoints)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ExtractPointsEntity(_tmpArticleId,_tmpExtractType,_tmpPoints,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so the statement is released even if a column read throws mid-loop.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByArticle(articleId: String) {
    val _sql: String = "DELETE FROM extract_points WHERE article_id = ?"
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

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM extract_points"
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
