/*
 * Implements DiagnoseReportDao on a RoomDatabase by preparing SQLite statements directly. The
 * constructor builds one insert adapter, and every upsert reuses it. Each method hands its work to
 * performSuspending, which supplies a connection. Reads are flagged read-only, and writes run
 * inside a transaction. Every statement is prepared, bound, stepped and closed within that
 * callback, so none outlives its call.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.DiagnoseReportEntity
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
public class DiagnoseReportDao_Impl(
  __db: RoomDatabase,
) : DiagnoseReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDiagnoseReportEntity: EntityInsertAdapter<DiagnoseReportEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDiagnoseReportEntity = object : EntityInsertAdapter<DiagnoseReportEntity>() {
      // INSERT OR REPLACE makes SQLite delete any row that clashes on a unique constraint before
      // inserting, so an upsert overwrites instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `diagnose_reports` (`article_id`,`report_json`,`updated_at`) VALUES (?,?,?)"

      // Bind positions are 1-based and must follow the column order in createQuery: article_id,
      // report_json, then updated_at.
      protected override fun bind(statement: SQLiteStatement, entity: DiagnoseReportEntity) {
        statement.bindText(1, entity.articleId)
        statement.bindText(2, entity.reportJson)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(record: DiagnoseReportEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiagnoseReportEntity.insert(_connection, record)
  }

  public override suspend fun getByArticle(articleId: String): DiagnoseReportEntity? {
    val _sql: String = "SELECT * FROM diagnose_reports WHERE article_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, articleId)
        // Column positions are looked up by name instead of being assumed from the SELECT * order,
        // and the lookup throws if the result lacks one.
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "article_id")
        val _columnIndexOfReportJson: Int = getColumnIndexOrThrow(_stmt, "report_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: DiagnoseReportEntity?
        if (_stmt.step()) {
          val _tmpArticleId: String
          _tmpArticleId = _stmt.getText(_columnIndexOfArticleId)
          val _tmpReportJson: String
          _tmpReportJson = _stmt.getText(_columnIndexOfReportJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DiagnoseReportEntity(_tmpArticleId,_tmpReportJson,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading a column throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByArticle(articleId: String) {
    val _sql: String = "DELETE FROM diagnose_reports WHERE article_id = ?"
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
    val _sql: String = "DELETE FROM diagnose_reports"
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
