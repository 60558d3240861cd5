/*
 * Records one saved block in the paragraph history: it checks whether the old text had several
 * segments, moves any existing group from the old hash onto the new one, then adds a baseline
 * where needed. After that it records the merge segments, appends the new version to them, inserts
 * the new version row and trims the group to 15.
 */
package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity
import com.ralrazo.aiwriter.util.ParagraphSplitter

/** Single-block save path. */
@Suppress("LongParameterList")
internal suspend fun recordSingle(
    oldText: String,
    versionDao: ParagraphVersionDao,
    articleId: String,
    oldHash: String,
    newHash: String,
    oldContent: String,
    baselineAt: Long,
    newContent: String,
    source: Int,
    now: Long
) {
    // For example, if the old text splits into 3 segments, shrunk becomes true.
    val oldSegCount = ParagraphSplitter.split(oldText).size
    val shrunk = oldSegCount > 1
    // This is read before the rekey so that emptiness reflects history under the old hash.
    val existing = versionDao.getGroup(articleId, oldHash)
    if (existing.isNotEmpty() && oldHash != newHash) {
        versionDao.rekeyGroup(articleId, oldHash, newHash)
    }
    when {
        // Old text had several segments: always insert the baseline.
        shrunk -> ParagraphHistoryRepository.insertBaselineIfNeeded(
            versionDao, articleId, newHash, oldContent, oldHash, baselineAt, force = true
        )
        // No history yet: the old content becomes the baseline.
        existing.isEmpty() -> ParagraphHistoryRepository.insertBaselineIfNeeded(
            versionDao, articleId, newHash, oldContent, oldHash, baselineAt
        )
    }
    ParagraphHistoryRepository.recordMergeSegments(versionDao, articleId, oldText, baselineAt)
    ParagraphHistoryRepository.appendMergeVersionsToSegments(
        versionDao, articleId, oldText, oldContent, oldHash,
        newContent, newHash, source, baselineAt, now
    )
    versionDao.insert(ParagraphVersionEntity(
        articleId = articleId, paragraphHash = newHash, content = newContent,
        groupKey = newHash, source = source, createdAt = now
    ))
    // This keeps at most 15 versions for newHash, counting the row just inserted.
    versionDao.trimToLatest(articleId, newHash, 15)
}
