/*
 * Keeps one diagnosis result per article as a Gson JSON string through the DAO, and turns it back
 * into a DiagnoseResponse on read. init must run first: every operation suspends in requireDao
 * until the database is supplied. All DAO calls run under one shared Mutex, so reads, writes and
 * deletes never interleave. Errors are logged and swallowed (get yields null, the others just
 * return), while coroutine cancellation is rethrown.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.dao.DiagnoseReportDao
import com.ralrazo.aiwriter.data.local.entity.DiagnoseReportEntity
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 问题检测（诊断）持久层。
 *
 * 按 articleId 落盘整份 [DiagnoseResponse] JSON，重开后直接还原展示。
 * init 完成门闩 + Mutex 串行化访问。
 */
object DiagnoseReportRepository {

    private const val TAG = "DiagnoseReportRepo"

    private var dao: DiagnoseReportDao? = null
    /**
     * One-shot latch: only the first init completes it, and a later init only swaps the DAO.
     */
    private val initDeferred = CompletableDeferred<Unit>()
    private val mutex = Mutex()

    fun init(database: AppDatabase) {
        dao = database.diagnoseReportDao()
        initDeferred.complete(Unit)
    }

    private suspend fun requireDao(): DiagnoseReportDao {
        initDeferred.await()
        // Cannot throw once the latch has opened, because init sets dao before completing it.
        return checkNotNull(dao)
    }

    /** 读取某篇文章最近一次诊断结果；无记录、损坏或查询失败返回 null */
    suspend fun get(articleId: String): DiagnoseReportRecord? {
        if (articleId.isBlank()) return null
        val d = requireDao()
        return try {
            mutex.withLock {
                // No row for this article makes the whole locked block yield null.
                val entity = d.getByArticle(articleId) ?: return@withLock null
                try {
                    // A null parse result also ends as null, the same as a missing row.
                    Gson().fromJson(entity.reportJson, DiagnoseResponse::class.java)?.let {
                        DiagnoseReportRecord(it, entity.updatedAt)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "get: 结果解析失败 articleId=$articleId", e)
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "get: 查询失败 articleId=$articleId", e)
            null
        }
    }

    /** 保存某篇文章的诊断结果（覆盖该文章上一份） */
    suspend fun save(
        articleId: String,
        report: DiagnoseResponse,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        if (articleId.isBlank()) return
        // Serialization runs before waiting for init and outside the lock, keeping the lock held
        // only for the DAO call.
        val json = try {
            Gson().toJson(report)
        } catch (e: Exception) {
            Log.w(TAG, "save: 结果序列化失败 articleId=$articleId", e)
            return
        }
        val d = requireDao()
        try {
            mutex.withLock {
                d.upsert(
                    DiagnoseReportEntity(
                        articleId = articleId,
                        reportJson = json,
                        updatedAt = updatedAt
                    )
                )
            }
            Log.d(TAG, "save: articleId=$articleId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "save: 保存失败 articleId=$articleId", e)
        }
    }

    /** 删除某篇文章的诊断记录 */
    suspend fun deleteByArticle(articleId: String) {
        // Unlike get and save, a blank articleId is still passed to the DAO.
        val d = requireDao()
        try {
            mutex.withLock { d.deleteByArticle(articleId) }
            Log.d(TAG, "deleteByArticle: articleId=$articleId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "deleteByArticle: 清理失败 articleId=$articleId", e)
        }
    }

    /** 清空全部问题检测记录 */
    suspend fun clearAll() {
        val d = requireDao()
        try {
            mutex.withLock { d.deleteAll() }
            Log.d(TAG, "clearAll: 问题检测记录已清空")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "clearAll: 清理失败", e)
        }
    }
}
