/*
 * When one paragraph becomes several, each resulting span gets its own version history, stored
 * under its content hash as paragraphKey. If the earlier paragraph already had stored versions,
 * they are merged into each span's group, without duplicates and ordered by creation time, before
 * the span's current text is added. Otherwise only the earlier baseline text and the new text are
 * passed on for insertion.
 */
package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.local.dao.ParagraphVersionDao
import com.ralrazo.aiwriter.data.local.entity.ParagraphVersionEntity
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphSplitter

private suspend fun recordSplit(
    baselineHash: String,
    versionDao: ParagraphVersionDao,
    articleId: String,
    spans: List<ParagraphSplitter.Span>,
    newText: String,
    baseline: String,
    baselineAt: Long,
    source: Int,
    now: Long,
) {
    // An empty baselineHash skips the lookup, so every span takes the first branch below.
    val baselineGroup =
        if (baselineHash.isEmpty()) emptyList() else versionDao.getGroup(articleId, baselineHash)

    for (span in spans) {
        val raw = span.rawText(newText)
        val contentHash = ContentHashUtil.paragraphHash(raw)
        // A span whose hash comes back empty records nothing.
        if (contentHash.isEmpty()) continue
        val trimmed = ParagraphSplitter.trimParagraph(raw)
        val existingGroup = versionDao.getGroup(articleId, contentHash)

        if (baselineGroup.isEmpty()) {
            // The baseline is passed on only when it differs from this span's hash, so a span left
            // unchanged does not list its own text as an earlier version.
            if (baselineHash.isNotEmpty() && baselineHash != contentHash) {
                ParagraphHistoryRepository.insertBaselineIfNeeded(
                    versionDao,
                    articleId,
                    contentHash,
                    baseline,
                    baselineHash,
                    baselineAt,
                )
            }
            ParagraphHistoryRepository.insertCurrent(
                versionDao,
                articleId,
                contentHash,
                trimmed,
                source,
                now,
            )
        } else {
            // Carry the baseline's history over to this paragraph, skipping versions it already has.
            val baselineRows = baselineGroup.filter { it.contentHash != contentHash }
            // Baseline rows with the same hash and content as an existing row are dropped, and so
            // are repeats among them. For example, existing {A@5} and baseline {A@3, B@1} combine
            // to B@1, A@5.
            val combined =
                (existingGroup + baselineRows.filter { br ->
                    existingGroup.none { it.contentHash == br.contentHash && it.content == br.content }
                }.distinctBy { it.contentHash to it.content }).sortedBy { it.createdAt }
            // The group is deleted and then rewritten, so every row is re-keyed under contentHash
            // in sorted order while keeping its own source and createdAt.
            versionDao.deleteGroup(articleId, contentHash)
            for (row in combined) {
                versionDao.insert(
                    ParagraphVersionEntity(
                        articleId = articleId,
                        paragraphKey = contentHash,
                        content = row.content,
                        contentHash = row.contentHash,
                        source = row.source,
                        createdAt = row.createdAt,
                    ),
                )
            }
            // The span's current text is added after the merged history, stamped with now.
            ParagraphHistoryRepository.insertCurrent(
                versionDao,
                articleId,
                contentHash,
                trimmed,
                source,
                now,
            )
        }
    }
}
