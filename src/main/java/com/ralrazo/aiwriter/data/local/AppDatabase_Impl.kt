/*
 * Connects the app's SQLite schema to Room: it creates, drops and validates seven tables and hands
 * out one DAO per table group. When the database opens, Room asks for the delegate from
 * createOpenDelegate. That delegate builds every table on a fresh file, checks each live table
 * against the expected columns, keys and indices, and starts the invalidation tracker. The table
 * names listed in createInvalidationTracker and clearAllTables must match the CREATE statements,
 * so that change notifications and clears reach every table. Each DAO is built lazily from this
 * instance, so all of them share its connections and tracker.
 */
package com.ralrazo.aiwriter.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.ralrazo.aiwriter.data.local.dao.DiagnoseReportDao
import com.ralrazo.aiwriter.data.local.dao.DiagnoseReportDao_Impl
import com.ralrazo.aiwriter.data.local.dao.ExtractPointsDao
import com.ralrazo.aiwriter.data.local.dao.ExtractPointsDao_Impl
import com.ralrazo.aiwriter.data.local.dao.FeedbackDao
import com.ralrazo.aiwriter.data.local.dao.FeedbackDao_Impl
import com.ralrazo.aiwriter.data.local.dao.NoticeDao
import com.ralrazo.aiwriter.data.local.dao.NoticeDao_Impl
import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao_Impl
import com.ralrazo.aiwriter.data.local.dao.PendingTaskDao
import com.ralrazo.aiwriter.data.local.dao.PendingTaskDao_Impl
import com.ralrazo.aiwriter.data.local.dao.ReadNoticeIdDao
import com.ralrazo.aiwriter.data.local.dao.ReadNoticeIdDao_Impl

import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin lazy defaults to synchronized mode, so the first call from any thread builds one
   * instance and every later call gets that same one. Passing this lets the DAO run its queries
   * through this database.
   */
  private val _pendingTaskDao: Lazy<PendingTaskDao> = lazy {
    PendingTaskDao_Impl(this)
  }

  private val _noticeDao: Lazy<NoticeDao> = lazy {
    NoticeDao_Impl(this)
  }

  private val _feedbackDao: Lazy<FeedbackDao> = lazy {
    FeedbackDao_Impl(this)
  }

  private val _readNoticeIdDao: Lazy<ReadNoticeIdDao> = lazy {
    ReadNoticeIdDao_Impl(this)
  }

  private val _paragraphVersionDao: Lazy<ParagraphVersionDao> = lazy {
    ParagraphVersionDao_Impl(this)
  }

  private val _extractPointsDao: Lazy<ExtractPointsDao> = lazy {
    ExtractPointsDao_Impl(this)
  }

  private val _diagnoseReportDao: Lazy<DiagnoseReportDao> = lazy {
    DiagnoseReportDao_Impl(this)
  }

  /**
   * Version 9 and the first hash are what Room compares with the values stored in the opened file.
   * The first hash is the same string that createAllTables writes into room_master_table, so an
   * unchanged schema matches on the next open.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "b6d21f7020ea3c1ea4a502af51dc6810", "8d6fd2bebb9519d55d9f570b974f3a4e") {
      // Used when Room creates a new database. IF NOT EXISTS keeps each statement from failing if
      // a table or index is already present.
      public override fun createAllTables(connection: SQLiteConnection) {
        // est_words and created_at carry DEFAULT 0, so rows inserted without them get 0. These are
        // the only two pending_tasks columns whose validation entry expects the default "0".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_tasks` (`task_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `task_type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `target_id` TEXT NOT NULL, `is_touched` INTEGER NOT NULL, `est_words` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL DEFAULT 0)")
        // Two separate single-column indices, both non-unique, so many tasks may share a target_id
        // or a task_type.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_tasks_target_id` ON `pending_tasks` (`target_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_tasks_task_type` ON `pending_tasks` (`task_type`)")
        // The primary key is id alone, so the table holds at most one row per id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notices` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `publish_time` INTEGER NOT NULL, `expire_time` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feedback_messages` (`id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `user_type` INTEGER NOT NULL, `is_read` INTEGER NOT NULL, `content` TEXT NOT NULL, `ctime` INTEGER NOT NULL, `mtime` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_feedback_messages_user_id` ON `feedback_messages` (`user_id`)")
        // Holds only notice ids, with each id appearing once. There is no foreign key to notices,
        // so an id can remain after its notice row is gone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `read_notice_ids` (`notice_id` INTEGER NOT NULL, PRIMARY KEY(`notice_id`))")
        // AUTOINCREMENT gives each stored version a fresh id that is not reused. Several rows may
        // share the same article_id and latest_hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `paragraph_versions` (`version_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `article_id` TEXT NOT NULL, `latest_hash` TEXT NOT NULL, `content` TEXT NOT NULL, `content_hash` TEXT NOT NULL, `source` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)")
        // Composite index ordered article_id then latest_hash. It serves lookups on article_id
        // alone or on both columns, and it matches the two-column Index expected during
        // validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_paragraph_versions_article_id_latest_hash` ON `paragraph_versions` (`article_id`, `latest_hash`)")
        // Composite key allows one row per (article_id, extract_type) pair. For example, article
        // "a" may have one row for type 1 and another for type 2, but not two rows for type 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `extract_points` (`article_id` TEXT NOT NULL, `extract_type` INTEGER NOT NULL, `points` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`article_id`, `extract_type`))")
        // One report row per article_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diagnose_reports` (`article_id` TEXT NOT NULL, `report_json` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`article_id`))")
        // Room's own bookkeeping table. It is left out of dropAllTables, clearAllTables and the
        // tracker list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42 and overwrites its hash. Changing this
        // string without the delegate's first hash, or the reverse, makes the stored and expected
        // values differ.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b6d21f7020ea3c1ea4a502af51dc6810')")
      }

      // IF EXISTS lets this run on a partly created database. No table declares a foreign key, so
      // the drop order has no effect.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `notices`")
        connection.execSQL("DROP TABLE IF EXISTS `feedback_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `read_notice_ids`")
        connection.execSQL("DROP TABLE IF EXISTS `paragraph_versions`")
        connection.execSQL("DROP TABLE IF EXISTS `extract_points`")
        connection.execSQL("DROP TABLE IF EXISTS `diagnose_reports`")
      }

      // Nothing runs on first creation beyond createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Attaches the invalidation tracker on every open, so observers of the tables named in
      // createInvalidationTracker learn about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any FTS content-sync triggers before migrations alter tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No follow-up work after migration.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Rebuilds the expected TableInfo for each table and compares it with the live one, table by
      // table. It returns at the first mismatch with an Expected/Found message that names the
      // table and its entity class. The result is valid only when all seven tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Keyed by column name. Each Column takes the name, SQL type, not-null flag, primary-key
        // position (0 for none), default value text and origin.
        val _columnsPendingTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks task_id as the sole primary-key column.
        _columnsPendingTasks.put("task_id", TableInfo.Column("task_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTasks.put("task_type", TableInfo.Column("task_type", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTasks.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTasks.put("target_id", TableInfo.Column("target_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTasks.put("is_touched", TableInfo.Column("is_touched", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" here mirrors DEFAULT 0 in createAllTables, so the two should change together.
        _columnsPendingTasks.put("est_words", TableInfo.Column("est_words", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTasks.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the live pending_tasks must have no foreign keys in order to match.
        val _foreignKeysPendingTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Mirrors the CREATE INDEX on target_id: non-unique (false), with one ascending column.
        _indicesPendingTasks.add(TableInfo.Index("index_pending_tasks_target_id", false,
            listOf("target_id"), listOf("ASC")))
        _indicesPendingTasks.add(TableInfo.Index("index_pending_tasks_task_type", false,
            listOf("task_type"), listOf("ASC")))
        val _infoPendingTasks: TableInfo = TableInfo("pending_tasks", _columnsPendingTasks,
            _foreignKeysPendingTasks, _indicesPendingTasks)
        // Reads the table's current columns, foreign keys and indices from the opened database.
        val _existingPendingTasks: TableInfo = TableInfo.read(connection, "pending_tasks")
        // equals compares the whole description, so one differing column type, nullability, key
        // position or index is enough to report a mismatch.
        if (!_infoPendingTasks.equals(_existingPendingTasks)) {
          // The message puts both descriptions together so the differing part can be found by
          // comparing them.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |pending_tasks(com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity).
              | Expected:
              |""".trimMargin() + _infoPendingTasks + """
              |
              | Found:
              |""".trimMargin() + _existingPendingTasks)
        }
        // notices has five columns, id as its single key, and no indices or foreign keys.
        val _columnsNotices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotices.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotices.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotices.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotices.put("publish_time", TableInfo.Column("publish_time", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotices.put("expire_time", TableInfo.Column("expire_time", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotices: TableInfo = TableInfo("notices", _columnsNotices, _foreignKeysNotices,
            _indicesNotices)
        val _existingNotices: TableInfo = TableInfo.read(connection, "notices")
        if (!_infoNotices.equals(_existingNotices)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |notices(com.ralrazo.aiwriter.data.local.entity.NoticeEntity).
              | Expected:
              |""".trimMargin() + _infoNotices + """
              |
              | Found:
              |""".trimMargin() + _existingNotices)
        }
        // feedback_messages expects exactly one index, on user_id, matching the CREATE INDEX in
        // createAllTables.
        val _columnsFeedbackMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeedbackMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("user_type", TableInfo.Column("user_type", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("is_read", TableInfo.Column("is_read", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("ctime", TableInfo.Column("ctime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedbackMessages.put("mtime", TableInfo.Column("mtime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeedbackMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeedbackMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFeedbackMessages.add(TableInfo.Index("index_feedback_messages_user_id", false,
            listOf("user_id"), listOf("ASC")))
        val _infoFeedbackMessages: TableInfo = TableInfo("feedback_messages", _columnsFeedbackMessages,
            _foreignKeysFeedbackMessages, _indicesFeedbackMessages)
        val _existingFeedbackMessages: TableInfo = TableInfo.read(connection, "feedback_messages")
        if (!_infoFeedbackMessages.equals(_existingFeedbackMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |feedback_messages(com.ralrazo.aiwriter.data.local.entity.FeedbackEntity).
              | Expected:
              |""".trimMargin() + _infoFeedbackMessages + """
              |
              | Found:
              |""".trimMargin() + _existingFeedbackMessages)
        }
        // read_notice_ids has a single column that is also its entire primary key.
        val _columnsReadNoticeIds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadNoticeIds.put("notice_id", TableInfo.Column("notice_id", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadNoticeIds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadNoticeIds: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReadNoticeIds: TableInfo = TableInfo("read_notice_ids", _columnsReadNoticeIds,
            _foreignKeysReadNoticeIds, _indicesReadNoticeIds)
        val _existingReadNoticeIds: TableInfo = TableInfo.read(connection, "read_notice_ids")
        if (!_infoReadNoticeIds.equals(_existingReadNoticeIds)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |read_notice_ids(com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity).
              | Expected:
              |""".trimMargin() + _infoReadNoticeIds + """
              |
              | Found:
              |""".trimMargin() + _existingReadNoticeIds)
        }
        // paragraph_versions is keyed by version_id. Its created_at has no default value, unlike
        // pending_tasks.created_at.
        val _columnsParagraphVersions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParagraphVersions.put("version_id", TableInfo.Column("version_id", "INTEGER", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("article_id", TableInfo.Column("article_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("latest_hash", TableInfo.Column("latest_hash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("content_hash", TableInfo.Column("content_hash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("source", TableInfo.Column("source", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsParagraphVersions.put("created_at", TableInfo.Column("created_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysParagraphVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParagraphVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column and order lists pair up by position: article_id ASC, then latest_hash ASC.
        // Swapping the columns would no longer match the index created in createAllTables.
        _indicesParagraphVersions.add(TableInfo.Index("index_paragraph_versions_article_id_latest_hash",
            false, listOf("article_id", "latest_hash"), listOf("ASC", "ASC")))
        val _infoParagraphVersions: TableInfo = TableInfo("paragraph_versions",
            _columnsParagraphVersions, _foreignKeysParagraphVersions, _indicesParagraphVersions)
        val _existingParagraphVersions: TableInfo = TableInfo.read(connection, "paragraph_versions")
        if (!_infoParagraphVersions.equals(_existingParagraphVersions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |paragraph_versions(com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity).
              | Expected:
              |""".trimMargin() + _infoParagraphVersions + """
              |
              | Found:
              |""".trimMargin() + _existingParagraphVersions)
        }
        // extract_points has no indices; lookups rely on its two-column primary key.
        val _columnsExtractPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExtractPoints.put("article_id", TableInfo.Column("article_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes extract_type the second part of the key after article_id at position 1,
        // matching PRIMARY KEY(`article_id`, `extract_type`).
        _columnsExtractPoints.put("extract_type", TableInfo.Column("extract_type", "INTEGER", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractPoints.put("points", TableInfo.Column("points", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractPoints.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExtractPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExtractPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExtractPoints: TableInfo = TableInfo("extract_points", _columnsExtractPoints,
            _foreignKeysExtractPoints, _indicesExtractPoints)
        val _existingExtractPoints: TableInfo = TableInfo.read(connection, "extract_points")
        if (!_infoExtractPoints.equals(_existingExtractPoints)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |extract_points(com.ralrazo.aiwriter.data.local.entity.ExtractPointsEntity).
              | Expected:
              |""".trimMargin() + _infoExtractPoints + """
              |
              | Found:
              |""".trimMargin() + _existingExtractPoints)
        }
        // diagnose_reports has three columns keyed by article_id alone.
        val _columnsDiagnoseReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiagnoseReports.put("article_id", TableInfo.Column("article_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnoseReports.put("report_json", TableInfo.Column("report_json", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnoseReports.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiagnoseReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiagnoseReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDiagnoseReports: TableInfo = TableInfo("diagnose_reports", _columnsDiagnoseReports,
            _foreignKeysDiagnoseReports, _indicesDiagnoseReports)
        val _existingDiagnoseReports: TableInfo = TableInfo.read(connection, "diagnose_reports")
        if (!_infoDiagnoseReports.equals(_existingDiagnoseReports)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |diagnose_reports(com.ralrazo.aiwriter.data.local.entity.DiagnoseReportEntity).
              | Expected:
              |""".trimMargin() + _infoDiagnoseReports + """
              |
              | Found:
              |""".trimMargin() + _existingDiagnoseReports)
        }
        // Reached only when every one of the seven tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps stay empty because the schema has no FTS shadow tables and no views. The listed
   * names must match the CREATE statements so writes to each table are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_tasks", "notices",
        "feedback_messages", "read_notice_ids", "paragraph_versions", "extract_points",
        "diagnose_reports")
  }

  /**
   * Deletes all rows from the seven tables but leaves the tables in place. false is passed as the
   * foreign-key flag, which is consistent with no table declaring foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "pending_tasks", "notices", "feedback_messages", "read_notice_ids",
        "paragraph_versions", "extract_points", "diagnose_reports")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports as required, so
   * Room can match them against the converters supplied for this database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry comes from the DAO implementation's own getRequiredConverters, so this map
    // follows any change in a DAO's needs.
    _typeConvertersMap.put(PendingTaskDao::class, PendingTaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoticeDao::class, NoticeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedbackDao::class, FeedbackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReadNoticeIdDao::class, ReadNoticeIdDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ParagraphVersionDao::class, ParagraphVersionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExtractPointsDao::class, ExtractPointsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiagnoseReportDao::class, DiagnoseReportDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this database contributes no automatic migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call; the other DAO getters below work the same
   * way.
   */
  public override fun pendingTaskDao(): PendingTaskDao = _pendingTaskDao.value

  public override fun noticeDao(): NoticeDao = _noticeDao.value

  public override fun feedbackDao(): FeedbackDao = _feedbackDao.value

  public override fun readNoticeIdDao(): ReadNoticeIdDao = _readNoticeIdDao.value

  public override fun paragraphVersionDao(): ParagraphVersionDao = _paragraphVersionDao.value

  public override fun extractPointsDao(): ExtractPointsDao = _extractPointsDao.value

  public override fun diagnoseReportDao(): DiagnoseReportDao = _diagnoseReportDao.value
}
