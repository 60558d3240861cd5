package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity

/**
 * Moves the old groups onto the new hash, inserts a baseline for the pre-restore content,
 * then adds a source 3 row for the restored content.
 */
internal suspend fun recordRestore(
    oldGroupKey: String,
    oldHash: String,
    versionDao: ParagraphVersionDao,
    articleId: String,
    newHash: String,
    oldContent: String,
    baselineAt: Long,
    newContent: String,
    now: Long
) {
    // Empty keys and the new hash itself are skipped; distinct avoids rekeying twice when both
    // keys match.
    listOf(oldGroupKey, oldHash).filter { it.isNotEmpty() && it != newHash }.distinct()
        .forEach { from -> versionDao.rekeyGroup(articleId, from, newHash) }
    // With an empty old hash, the baseline is grouped under the new hash.
    val baselineGroupKey = oldHash.ifEmpty { newHash }
    ParagraphHistoryRepository.insertBaselineIfNeeded(
        versionDao, articleId, newHash, oldContent, baselineGroupKey, baselineAt
    )
    versionDao.insert(ParagraphVersionEntity(
        articleId = articleId, paragraphHash = newHash, content = newContent,
        groupKey = newHash, source = 3, createdAt = now
    ))
    // Caps history under the new hash at the 15 newest rows.
    versionDao.trimToLatest(articleId, newHash, 15)
}
