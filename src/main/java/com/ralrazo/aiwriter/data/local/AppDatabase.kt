/*
 * Keeps one lazily built Room database that holds seven entity tables and hands out a DAO for
 * each. Upgrading from version 7 runs MIGRATION_7_8 and then MIGRATION_8_9 in turn, and each one
 * drops and recreates a single table. Any other version change with no matching migration falls
 * back to recreating the database, so stored rows are lost.
 */
package com.ralrazo.aiwriter.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralrazo.aiwriter.data.local.dao.DiagnoseReportDao
import com.ralrazo.aiwriter.data.local.dao.ExtractPointsDao
import com.ralrazo.aiwriter.data.local.dao.FeedbackDao
import com.ralrazo.aiwriter.data.local.dao.NoticeDao
import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.dao.PendingTaskDao
import com.ralrazo.aiwriter.data.local.dao.ReadNoticeIdDao
import com.ralrazo.aiwriter.data.local.entity.DiagnoseReportEntity
import com.ralrazo.aiwriter.data.local.entity.ExtractPointsEntity
import com.ralrazo.aiwriter.data.local.entity.FeedbackEntity
import com.ralrazo.aiwriter.data.local.entity.NoticeEntity
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity
import com.ralrazo.aiwriter.data.local.entity.PendingTaskEntity
import com.ralrazo.aiwriter.data.local.entity.ReadNoticeIdEntity

@Database(
    entities = [
        PendingTaskEntity::class,
        NoticeEntity::class,
        ReadNoticeIdEntity::class,
        DiagnoseReportEntity::class,
        ParagraphVersionEntity::class,
        FeedbackEntity::class,
        ExtractPointsEntity::class
    ],
    version = 9,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingTaskDao(): PendingTaskDao
    abstract fun noticeDao(): NoticeDao
    abstract fun readNoticeIdDao(): ReadNoticeIdDao
    abstract fun diagnoseReportDao(): DiagnoseReportDao
    abstract fun paragraphVersionDao(): ParagraphVersionDao
    abstract fun feedbackDao(): FeedbackDao
    abstract fun extractPointsDao(): ExtractPointsDao

    companion object {
        /**
         * Existing rows are dropped, not copied, so the table is empty after the upgrade.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 重建 extract_points 表：每篇文章每种提取类型一条记录
                db.execSQL("DROP TABLE IF EXISTS `extract_points`")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `extract_points` (" +
                        "`article_id` TEXT NOT NULL, " +
                        "`extract_type` INTEGER NOT NULL, " +
                        "`points` TEXT NOT NULL, " +
                        "`updated_at` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`article_id`, `extract_type`))"
                )
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 重建 diagnose_reports 表：每篇文章一条诊断报告
                db.execSQL("DROP TABLE IF EXISTS `diagnose_reports`")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `diagnose_reports` (" +
                        "`article_id` TEXT NOT NULL, " +
                        "`report_json` TEXT NOT NULL, " +
                        "`updated_at` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`article_id`))"
                )
            }
        }

        /**
         * Volatile makes a newly assigned instance visible to other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * With the whole method synchronized, two first calls cannot both build a database.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            var instance = INSTANCE
            if (instance == null) {
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_db"
                )
                    .addMigrations(MIGRATION_7_8, MIGRATION_8_9)
                    .fallbackToDestructiveMigration(true)
                    .build()
                INSTANCE = instance
            }
            return instance
        }
    }
}
