/*
 * Stores and reads extracted-point records per article through a DAO taken from the database
 * passed to init. Every public call suspends on initDeferred until init has run, so calls made
 * before init wait instead of failing. Each call then takes the one mutex, so DAO reads and writes
 * never overlap. Failures other than cancellation are logged and swallowed: reads return an empty
 * list, and writes simply do nothing.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.dao.ExtractPointsDao
import com.ralrazo.aiwriter.data.local.entity.ExtractPointsEntity
import com.ralrazo.aiwriter.data.model.ExtractPointsRecord
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * 提取要点持久化仓储。
 * 所有读写在 [init] 完成后进行，并由同一把互斥锁串行化。
 */
object ExtractPointsRepository {

    private const val TAG = "ExtractPointsRepo"

    private var dao: ExtractPointsDao? = null
    /**
     * Completed by the first init; later complete calls return false and change nothing, though
     * dao is still reassigned.
     */
    private val initDeferred = CompletableDeferred<Unit>()
    private val mutex = Mutex()

    fun init(database: AppDatabase) {
        dao = database.extractPointsDao()
        initDeferred.complete(Unit)
    }

    private suspend fun requireDao(): ExtractPointsDao {
        initDeferred.await()
        // Non-null here because init assigns dao before it completes the deferred that await waits
        // on.
        return dao!!
    }

    /**
     * 读取指定文章的全部提取记录，失败时返回空列表。
     */
    suspend fun getAll(articleId: String): List<ExtractPointsRecord> {
        // A blank id returns at once, without waiting for init or touching the DAO.
        if (articleId.isBlank()) return emptyList()
        val dao = requireDao()
        return try {
            mutex.withLock {
                dao.getByArticle(articleId).map { entity ->
                    ExtractPointsRecord(
                        entity.points,
                        entity.extractType,
                        entity.updatedAt
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into an empty list.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "getAll: 查询失败 articleId=$articleId", e)
            emptyList()
        }
    }

    /**
     * 持久化，写入失败只记录日志。
     * @param articleId 关联的文章 ID
     * @param points 要点文本
     * @param extractType 提取类型码
     */
    suspend fun save(articleId: String, points: String, extractType: Int) {
        // A blank id or blank points skips the write entirely, with no log entry.
        if (articleId.isBlank() || points.isBlank()) return
        val dao = requireDao()
        try {
            mutex.withLock {
                dao.upsert(
                    ExtractPointsEntity(
                        articleId,
                        extractType,
                        points
                    )
                )
            }
            Log.d(TAG, "save: articleId=$articleId, extractType=$extractType")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "save: 保存失败 articleId=$articleId", e)
        }
    }

    /**
     * 清空指定文章下的全部提取记录。
     */
    suspend fun deleteByArticle(articleId: String) {
        // Unlike getAll and save, a blank articleId is not filtered out here and goes straight to
        // the DAO.
        val dao = requireDao()
        try {
            mutex.withLock {
                dao.deleteByArticle(articleId)
            }
            Log.d(TAG, "deleteByArticle: articleId=$articleId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "deleteByArticle: 清理失败 articleId=$articleId", e)
        }
    }

    /**
     * 清空全部。
     */
    suspend fun clearAll() {
        val dao = requireDao()
        try {
            mutex.withLock {
                dao.deleteAll()
            }
            Log.d(TAG, "clearAll: 提取要点记录已清空")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "clearAll: 清理失败", e)
        }
    }
}
