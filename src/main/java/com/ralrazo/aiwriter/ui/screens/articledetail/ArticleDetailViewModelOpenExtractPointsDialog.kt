/*
 * Loads every extract-points record for the article and keys them by extract type, where a
 * duplicate type keeps the last record. It then preselects the most recently updated record and
 * opens the dialog.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.ExtractPointsRepository

internal suspend fun ArticleDetailViewModel.openExtractPointsDialog(current: GeneratedArticle) {
    val allRecords = ExtractPointsRepository.getAll(current.id)
    // Drops the result if another article became current while the fetch was suspended.
    if (article?.id != current.id) return
    extractPointsRecordsByType = allRecords.associateBy { it.extractType }
    // Pick the record with the newest updatedAt as the initial selection
    val selected = allRecords.maxByOrNull { it.updatedAt }
    applyExtractPointsRecord(selected, 0)
    showExtractPointsDialog = true
}
