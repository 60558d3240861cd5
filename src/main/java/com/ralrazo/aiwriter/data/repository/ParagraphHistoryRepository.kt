/*
 * Keeps per-paragraph edit history for articles in a Room table, where rows are grouped by a key
 * that is the hash of the paragraph's latest text, so the current text leads back to its group.
 * Suspend calls wait until init has supplied the database. Save, insert and restore compute hashes
 * and split text into paragraphs before taking a shared Mutex, then write under it; most paths
 * also run inside a transaction. After an appended row, the group is trimmed through trimToLatest.
 * Errors other than cancellation are logged and swallowed, so reads fall back to empty or false
 * and writes are skipped.
 */
package com.ralrazo.aiwriter.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.ralrazo.aiwriter.data.local.AppDatabase
import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphSplitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A singleton, so the lock, the deferred and the DAO references are shared by every caller in the
 * process.
 */
object ParagraphHistoryRepository {

    private const val TAG = "ParagraphHistoryRepo"
    /**
     * The limit passed to trimToLatest after a row is appended to a group.
     */
    const val MAX_VERSIONS_PER_GROUP = 15

    /**
     * Serializes the history reads and writes in this object; hasVersions reads without it.
     */
    private val mutex = Mutex()

    /**
     * Completed by init; requireDao and requireDatabase suspend on it, so calls made before init
     * wait rather than fail.
     */
    private val initDeferred = CompletableDeferred<Unit>()

    private var database: AppDatabase? = null
    private var dao: ParagraphVersionDao? = null

    /**
     * The fields are assigned before complete, so any waiter resumes with both set. A repeated
     * call replaces the fields, but the deferred stays completed.
     */
    fun init(database: AppDatabase) {
        this.database = database
        dao = database.paragraphVersionDao()
        initDeferred.complete(Unit)
    }

    private suspend fun requireDao(): ParagraphVersionDao {
        initDeferred.await()
        // init sets dao before completing the deferred, so after await the assertion holds.
        return dao!!
    }

    private suspend fun requireDatabase(): AppDatabase {
        initDeferred.await()
        return database!!
    }

    /**
     * 查询指定段落的修改历史版本。
     */
    suspend fun getVersions(articleId: String, currentText: String): List<ParagraphVersion> {
        // The group key is the hash of the text as it reads now; an empty hash is treated as
        // having no group.
        val groupKey = ContentHashUtil.paragraphHash(currentText)
        if (groupKey.isEmpty()) return emptyList()
        val dao = requireDao()
        return try {
            mutex.withLock {
                val entities = dao.getGroup(articleId, groupKey)
                // A miss still returns an empty list; the article's group count is only logged to
                // help diagnose lookups.
                if (entities.isEmpty()) {
                    val existingGroups = dao.getGroupKeys(articleId)
                    Log.d(
                        TAG,
                        "getVersions: 未命中 articleId=$articleId, hash=$groupKey, 该文章组数=${existingGroups.size}"
                    )
                }
                // Keeps the order returned by getGroup and drops the entity's keys.
                entities.map { ParagraphVersion(it.content, it.createdAt, it.source) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "getVersions: 查询失败 articleId=$articleId", e)
            emptyList()
        }
    }

    /**
     * 指定段落是否有修改历史。
     */
    suspend fun hasVersions(articleId: String, paragraphText: String): Boolean {
        val groupKey = ContentHashUtil.paragraphHash(paragraphText)
        if (groupKey.isEmpty()) return false
        val dao = requireDao()
        return try {
            // Runs outside the mutex, so it can observe a group in the middle of being rewritten
            // by a concurrent save.
            dao.existsGroup(articleId, groupKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "hasVersions: 查询失败 articleId=$articleId", e)
            false
        }
    }

    /**
     * 保存文章后记录段落从旧内容到新内容的变化。
     *
     * @param mergeEdit 为 true 且新旧内容拆分出的段落数相同（且多于一段）时，逐段配对记录
     */
    suspend fun recordSave(
        articleId: String,
        oldText: String,
        newText: String,
        source: Int,
        previousModifiedAt: Long = 0L,
        mergeEdit: Boolean = false,
        serverModifiedAt: Long = 0L
    ) {
        val oldHash = ContentHashUtil.paragraphHash(oldText)
        val newHash = ContentHashUtil.paragraphHash(newText)
        // An empty new hash or a change that disappears after trimming records nothing, so edits
        // that only touch whitespace leave no history.
        if (newHash.isEmpty()) return
        if (ParagraphSplitter.trimParagraph(oldText) == ParagraphSplitter.trimParagraph(newText)) return
        val db = requireDatabase()
        val versionDao = requireDao()
        // A positive server timestamp is preferred, so the history can match the server's times.
        val now = if (serverModifiedAt > 0L) serverModifiedAt else System.currentTimeMillis()
        val newSegments = ParagraphSplitter.split(newText)
        // Pairing is used only for merge edits with several new paragraphs and an equal old count.
        // For example, old 3 and new 3 pair index by index, while old 2 and new 3 give null and
        // fall through to recordSplit.
        val oldSegments = when {
            !mergeEdit || newSegments.size <= 1 -> null
            else -> ParagraphSplitter.split(oldText).takeIf { it.size == newSegments.size }
        }
        try {
            mutex.withLock {
                val oldSegs = oldSegments
                when {
                    oldSegs != null -> {
                        for (i in newSegments.indices) {
                            val oldSeg = oldSegs[i].rawText(oldText)
                            val newSeg = newSegments[i].rawText(newText)
                            // Pairs that are equal raw or after trimming are skipped, so only
                            // paragraphs that changed get rows.
                            val trimSame = oldSeg == newSeg || (ParagraphSplitter.trimParagraph(oldSeg) == ParagraphSplitter.trimParagraph(newSeg))
                            if (trimSame) continue
                            val segOldHash = ContentHashUtil.paragraphHash(oldSeg)
                            val segNewHash = ContentHashUtil.paragraphHash(newSeg)
                            recordSingle(
                                db, versionDao, articleId, oldSeg, newSeg, segOldHash, segNewHash,
                                source, previousModifiedAt, now
                            )
                        }
                    }
                    // New text has several paragraphs but no pairing, so each new paragraph is
                    // given its own group.
                    newSegments.size > 1 -> {
                        recordSplit(
                            db, versionDao, articleId, oldText, newText, newSegments, source,
                            previousModifiedAt, now
                        )
                    }
                    else -> {
                        // One paragraph to one paragraph: the whole old text is chained to the
                        // whole new text.
                        recordSingle(
                            db, versionDao, articleId, oldText, newText, oldHash, newHash,
                            source, previousModifiedAt, now
                        )
                    }
                }
            }
            // paired logs 0 whenever no index-by-index pairing was done.
            Log.d(TAG, "recordSave: articleId=$articleId, source=$source, split=${newSegments.size > 1}, paired=${oldSegments?.size ?: 0}, oldHash=$oldHash, newHash=$newHash")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "recordSave: 记录失败 articleId=$articleId", e)
        }
    }

    /**
     * 记录新增内容中各段落的初始版本。
     */
    suspend fun recordInsert(
        articleId: String,
        newText: String,
        source: Int,
        serverCreatedAt: Long = 0L
    ) {
        val segments = ParagraphSplitter.split(newText)
        // Text that splits into no paragraphs records nothing.
        if (segments.isEmpty()) return
        val versionDao = requireDao()
        val now = if (serverCreatedAt > 0L) serverCreatedAt else System.currentTimeMillis()
        try {
            mutex.withLock {
                segments.forEach { seg ->
                    val raw = seg.rawText(newText)
                    val segHash = ContentHashUtil.paragraphHash(raw)
                    if (segHash.isEmpty()) return@forEach
                    val stored = ParagraphSplitter.trimParagraph(raw)
                    // Each paragraph starts a group keyed by its own hash. There is no transaction
                    // here, so rows written before a failure remain.
                    insertCurrent(versionDao, articleId, segHash, stored, source, now)
                }
            }
            Log.d(TAG, "recordInsert: articleId=$articleId, source=$source, 段落数=${segments.size}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "recordInsert: 记录失败 articleId=$articleId", e)
        }
    }

    /** 记录恢复操作，并写入旧根快照。 */
    suspend fun recordRestore(
        articleId: String,
        oldText: String,
        newText: String,
        oldGroupKey: String = "",
        previousModifiedAt: Long = 0L,
        serverModifiedAt: Long = 0L
    ) {
        val oldHash = ContentHashUtil.paragraphHash(oldText)
        val newHash = ContentHashUtil.paragraphHash(newText)
        val oldBody = ParagraphSplitter.trimParagraph(oldText)
        val newBody = ParagraphSplitter.trimParagraph(newText)
        if (newHash.isEmpty()) return
        // Besides the checks shared with recordSave, a restore from empty old text is ignored.
        if (oldBody.isEmpty() || oldBody == newBody) return
        val db = requireDatabase()
        val versionDao = requireDao()
        val now = if (serverModifiedAt > 0L) serverModifiedAt else System.currentTimeMillis()
        // The previous time is used only if it lies in 1..now. For example, previous 1000 with now
        // 5000 gives 1000, while 0 or 6000 gives 5000.
        val baselineAt = if (previousModifiedAt in 1..now) {
            previousModifiedAt
        } else {
            now
        }
        try {
            mutex.withLock {
                db.withTransaction {
                // A caller-supplied key targets an existing group whose key differs from the hash
                // of oldText; an empty key falls back to oldHash.
                val baseHash = oldGroupKey.ifEmpty { oldHash }
                insertBaselineIfNeeded(
                    versionDao, articleId, baseHash, oldBody, oldHash,
                    baselineAt
                )
                // The restored text is appended to the old group, then trimmed, before the rekey
                // moves the whole group under the new hash.
                versionDao.insert(ParagraphVersionEntity(
                    articleId = articleId,
                    latestHash = baseHash,
                    content = newBody,
                    contentHash = newHash,
                    source = ParagraphVersion.SOURCE_RESTORE,
                    createdAt = now
                ))
                versionDao.trimToLatest(articleId, baseHash, MAX_VERSIONS_PER_GROUP)
                // The group follows the paragraph onto the restored text's hash.
                if (baseHash != newHash) versionDao.rekeyGroup(articleId, baseHash, newHash)
                }
            }
            Log.d(TAG, "recordRestore: articleId=$articleId, oldGroupKey=$oldGroupKey, oldHash=$oldHash, newHash=$newHash")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "recordRestore: 记录失败 articleId=$articleId", e)
        }
    }

    // ── 私有：单段落拆分后的版本链 ──────────────────────────────

    /**
     * previousUpdatedAt 落在 1..modifiedAt 内时作为旧版本的时间，否则旧版本使用 modifiedAt。
     */
    private suspend fun recordSingle(
        db: AppDatabase,
        versionDao: ParagraphVersionDao,
        articleId: String,
        oldContent: String,
        newContent: String,
        oldHash: String,
        newHash: String,
        source: Int,
        previousUpdatedAt: Long,
        modifiedAt: Long
    ) {
        val storedOld = ParagraphSplitter.trimParagraph(oldContent)
        val storedNew = ParagraphSplitter.trimParagraph(newContent)
        // Same window rule as in recordRestore: the previous time is used only if it lies in
        // 1..modifiedAt.
        val baselineAt = if (previousUpdatedAt in 1..modifiedAt) {
            previousUpdatedAt
        } else {
            modifiedAt
        }
        db.withTransaction {
            // Merge handling comes first, while the groups keyed by the old paragraphs' hashes
            // still exist under those keys.
            recordMergeSegments(versionDao, articleId, oldContent, baselineAt)
            appendMergeVersionsToSegments(
                versionDao, articleId, oldContent, storedOld, oldHash, storedNew, newHash,
                source, baselineAt, modifiedAt
            )
            // The old text's group moves onto the new hash (groups are keyed by the latest text),
            // then the old text is its baseline and the new text its latest row.
            if (oldHash != newHash) versionDao.rekeyGroup(articleId, oldHash, newHash)
            // Runs after the rekey, so the duplicate check sees the moved group and does not
            // re-add old text that is already present.
            insertBaselineIfNeeded(versionDao, articleId, newHash, storedOld, oldHash, baselineAt)
            insertCurrent(versionDao, articleId, newHash, storedNew, source, modifiedAt)
        }
    }

    /**
     * parentId is the group the baseline row joins, while oldHash is the row's own content hash.
     * Empty content, hash or group key writes nothing, and no trim follows.
     */
    private suspend fun insertBaselineIfNeeded(
        versionDao: ParagraphVersionDao,
        articleId: String,
        parentId: String,
        storedOld: String,
        oldHash: String,
        baselineAt: Long,
        forceMergePre: Boolean = false
    ) {
        if (storedOld.isEmpty()) return
        if (oldHash.isEmpty() || parentId.isEmpty()) return
        // forceMergePre skips the duplicate check, so the row is inserted on every call.
        val hasOld = if (forceMergePre) {
            false
        } else {
            versionDao.getGroup(articleId, parentId)
                .any { it.contentHash == oldHash && it.content == storedOld }
        }
        if (!hasOld) {
            versionDao.insert(
                ParagraphVersionEntity(
                    articleId = articleId,
                    latestHash = parentId,
                    content = storedOld,
                    contentHash = oldHash,
                    source = ParagraphVersion.SOURCE_BASELINE,
                    createdAt = baselineAt
                )
            )
        }
    }

    /**
     * 旧内容含多个段落时，为每个旧段落写入基线版本。
     */
    private suspend fun recordMergeSegments(
        versionDao: ParagraphVersionDao,
        articleId: String,
        oldContent: String,
        baselineAt: Long
    ) {
        val oldSegments = ParagraphSplitter.split(oldContent)
        // Single-paragraph old text has no merge baselines. Otherwise each old paragraph gets a
        // deduplicated baseline in a group keyed by its own hash.
        if (oldSegments.size < 2) return
        for (old in oldSegments) {
            val raw = old.rawText(oldContent)
            val hash = ContentHashUtil.paragraphHash(raw)
            if (hash.isEmpty()) continue
            val stored = ParagraphSplitter.trimParagraph(raw)
            insertBaselineIfNeeded(versionDao, articleId, hash, stored, hash, baselineAt, false)
        }
    }

    /**
     * 合并后的新内容追加到各个已有历史的旧段落组中。
     */
    private suspend fun appendMergeVersionsToSegments(
        versionDao: ParagraphVersionDao,
        articleId: String,
        oldContent: String,
        oldRaw: String,
        oldHash: String,
        newRaw: String,
        newHash: String,
        source: Int,
        baselineAt: Long,
        modified: Long
    ) {
        // For each old paragraph that already has history, the merged text is appended as that
        // group's latest row. The group keeps its key rather than being rekeyed.
        val oldSegments = ParagraphSplitter.split(oldContent)
        if (oldSegments.size < 2) return
        for (seg in oldSegments) {
            val segHash = ContentHashUtil.paragraphHash(seg.rawText(oldContent))
            // A paragraph whose hash equals the new hash is skipped, because the main path in
            // recordSingle writes that group.
            if (segHash.isEmpty() || segHash == newHash) continue
            val hasBase = versionDao.getGroup(articleId, segHash).isNotEmpty()
            if (!hasBase) continue
            // Adds the whole pre-merge text with the duplicate check forced off, so each merge
            // adds this baseline row again.
            if (oldHash.isNotEmpty() && oldHash != segHash) {
                insertBaselineIfNeeded(
                    versionDao, articleId, segHash, oldRaw, oldHash, baselineAt,
                    forceMergePre = true
                )
            }
            versionDao.insert(
                ParagraphVersionEntity(
                    articleId = articleId,
                    latestHash = segHash,
                    content = newRaw,
                    contentHash = newHash,
                    source = source,
                    createdAt = modified
                )
            )
            versionDao.trimToLatest(articleId, segHash, MAX_VERSIONS_PER_GROUP)
        }
    }

    /**
     * 旧段落拆分成多个新段落时，为每个新段落记录版本。
     */
    private suspend fun recordSplit(
        db: AppDatabase,
        versionDao: ParagraphVersionDao,
        articleId: String,
        oldContent: String,
        newContent: String,
        newSegments: List<ParagraphSplitter.Span>,
        source: Int,
        previousUpdatedAt: Long,
        modifiedAt: Long
    ) {
        // The old text is hashed whole, and its baseline goes into the group keyed by that hash
        // rather than into the new paragraphs' groups.
        val oldRaw = ParagraphSplitter.trimParagraph(oldContent)
        val oldHash = ContentHashUtil.paragraphHash(oldContent)
        val baselineAt = if (previousUpdatedAt in 1..modifiedAt) {
            previousUpdatedAt
        } else {
            modifiedAt
        }
        db.withTransaction {
            for (seg in newSegments) {
                val newRaw = seg.rawText(newContent)
                val newHash = ContentHashUtil.paragraphHash(newRaw)
                if (newHash.isEmpty()) continue
                val storedNew = ParagraphSplitter.trimParagraph(newRaw)
                // A new paragraph whose group already holds identical content is skipped, so
                // unchanged paragraphs in a split save add no rows.
                if (versionDao.getGroup(articleId, newHash).any { it.content == storedNew }) {
                    continue
                }
                // Deduplicated, so repeated iterations of this loop add the old text to its group
                // at most once.
                insertBaselineIfNeeded(versionDao, articleId, oldHash, oldRaw, oldHash, baselineAt)
                versionDao.insert(
                    ParagraphVersionEntity(
                        articleId = articleId,
                        latestHash = newHash,
                        content = storedNew,
                        contentHash = newHash,
                        source = source,
                        createdAt = modifiedAt
                    )
                )
                versionDao.trimToLatest(articleId, newHash, MAX_VERSIONS_PER_GROUP)
            }
        }
    }

    /**
     * Appends the latest row of a group, whose key equals its content hash, then trims that group.
     */
    private suspend fun insertCurrent(
        versionDao: ParagraphVersionDao,
        articleId: String,
        newHash: String,
        newContent: String,
        source: Int,
        modifiedAt: Long
    ) {
        versionDao.insert(
            ParagraphVersionEntity(
                articleId = articleId,
                latestHash = newHash,
                content = newContent,
                contentHash = newHash,
                source = source,
                createdAt = modifiedAt
            )
        )
        versionDao.trimToLatest(articleId, newHash, MAX_VERSIONS_PER_GROUP)
    }

    /**
     * 清理指定文章中已不存在的段落 hash 组（孤儿回收）。
     */
    suspend fun pruneOrphans(articleId: String, validHashes: Set<String>) {
        val versionDao = requireDao()
        try {
            mutex.withLock {
                val existing = versionDao.getGroupKeys(articleId)
                // Each group is deleted by its own call, so a failure midway leaves the groups
                // already deleted removed.
                existing.filter { it !in validHashes }.forEach { orphanHash ->
                    versionDao.deleteGroup(articleId, orphanHash)
                    Log.d(TAG, "pruneOrphans: 回收孤儿组 articleId=$articleId, hash=$orphanHash")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "pruneOrphans: 清理失败 articleId=$articleId", e)
        }
    }

    /** 删除文章时顺带清理。 */
    suspend fun deleteByArticle(articleId: String) {
        // Removes all of the article's rows in one DAO call under the lock, whatever their group.
        val versionDao = requireDao()
        try {
            mutex.withLock {
                versionDao.deleteByArticle(articleId)
            }
            Log.d(TAG, "deleteByArticle: articleId=$articleId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "deleteByArticle: 清理失败 articleId=$articleId", e)
        }
    }

    /** 清空所有段落修改历史。 */
    suspend fun clearAll() {
        // Removes every article's history; like the other writes, a failure is only logged.
        val versionDao = requireDao()
        try {
            mutex.withLock {
                versionDao.deleteAll()
            }
            Log.d(TAG, "clearAll: 段落历史已清空")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "clearAll: 清理失败", e)
        }
    }

}
