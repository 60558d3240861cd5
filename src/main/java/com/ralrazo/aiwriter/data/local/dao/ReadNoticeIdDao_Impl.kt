/*
 * Reads, adds and clears the notice ids kept in the read_notice_ids table through a Room database.
 * Inserts go through one statement adapter that is built once in the constructor. Each call runs
 * inside performSuspending: inserts and the delete run as write transactions, and getAll runs as a
 * read-only query.
 */
package com.ralrazo.aiwriter.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity
import kotlin.reflect.KClass

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "REDUNDANT_PROJECTION",
    "REMOVAL_OF_PARENTHESES_AROUND_LAMBDA",
    "ArrayInDataClass",
)
public class ReadNoticeIdDao_Impl(
    __db: RoomDatabase,
) : ReadNoticeIdDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfReadNoticeIdEntity: EntityInsertAdapter<ReadNoticeIdEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfReadNoticeIdEntity = object : EntityInsertAdapter<ReadNoticeIdEntity>() {
            // OR REPLACE means that a row clashing with an existing key replaces that row instead
            // of aborting the whole batch.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `read_notice_ids` (`notice_id`) VALUES (?)"

            protected override fun bind(statement: SQLiteStatement, entity: ReadNoticeIdEntity) {
                // Index 1 is the single ? placeholder, and the Int id is widened to Long for
                // binding.
                statement.bindLong(1, entity.noticeId.toLong())
            }
        }
    }

    public override suspend fun insertAll(ids: List<ReadNoticeIdEntity>) {
        // The whole list is inserted inside one write transaction, and an empty list inserts
        // nothing.
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfReadNoticeIdEntity.insert(_connection, ids)
        }
    }

    public override suspend fun getAll(): List<Int> {
        val _sql: String = "SELECT notice_id FROM read_notice_ids"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<Int> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Int
                    // Each column value is read as Long and narrowed back to Int, which mirrors
                    // the widening done on insert.
                    _item = _stmt.getLong(0).toInt()
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed even if stepping throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM read_notice_ids"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A single step runs the DELETE, which returns no rows.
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
