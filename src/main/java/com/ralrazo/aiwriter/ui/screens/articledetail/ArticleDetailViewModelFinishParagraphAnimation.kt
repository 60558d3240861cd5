/*
 * Records an adopted paragraph change in history: op type 2 is recorded as an insert of the new
 * content, and every other type as a save from the old content to the new.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository

internal suspend fun finishParagraphAnimation(
    recordOpType: Int, article: GeneratedArticle, newContent: String, mtime: Long, recordOldContent: String
) {
    if (recordOpType == 2) {
        ParagraphHistoryRepository.recordInsert(article.id, newContent, ParagraphVersion.SOURCE_ADOPT, mtime)
    } else {
        // The save takes the article's own mtime and passes mtime as serverModifiedAt.
        ParagraphHistoryRepository.recordSave(
            article.id, recordOldContent, newContent, ParagraphVersion.SOURCE_ADOPT, article.mtime, serverModifiedAt = mtime)
    }
}
