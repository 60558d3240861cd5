/*
 * Overwrites the article's whole content on the server with fullContent. On success it reloads the
 * article, records a restore history entry, highlights the restored paragraph and closes the
 * history dialogs. The inclusive range indexes into old.content to cut out the replaced text, and
 * its start is reused to locate the paragraph in the new content. Failure handling and the 300 ms
 * minimum match the confirm action, and isRestoringParagraphHistoryVersion is always cleared.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.util.ParagraphSplitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 恢复段落历史版本。
 * 提交替换后的全文到服务端，
 * 然后记录 restore 类型的历史条目。
 */
internal class RestoreParagraphHistoryVersionAction(
    private val old: GeneratedArticle,
    private val fullContent: String,
    private val model: ArticleDetailViewModel,
    private val range: IntRange,
    private val restoredText: String
) {
    suspend fun run() {
        try {
            val minDelay = 300L
            val startTime = System.currentTimeMillis()
            val result = AppRepository.updateArticleContent(old.id, fullContent)
            val elapsed = System.currentTimeMillis() - startTime
            // Pads the request so the whole step takes at least 300 ms.
            if (elapsed < minDelay) delay(minDelay - elapsed)
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "restoreHistoryVersion: 成功")
                    // If the repository has no cached article, a local copy is built. It uses the
                    // server time only when positive, so 0 falls back to the device clock.
                    val updated = AppRepository.getGeneratedArticleById(old.id)
                        ?: old.copy(content = fullContent, mtime = result.data.modifiedAt.takeIf { it > 0 } ?: System.currentTimeMillis())
                    // The article is replaced before the history entry is written. Because the
                    // range is inclusive, 10..19 takes 10 characters of the old text. An
                    // out-of-bounds range throws into the generic catch after the article was
                    // already updated.
                    model.article = updated
                    // 写入 restore 类型历史条目
                    ParagraphHistoryRepository.recordRestore(
                        articleId = old.id,
                        oldText = old.content.substring(range.first, range.last + 1),
                        newText = restoredText,
                        oldGroupKey = model.paragraphHistoryGroupKey,
                        previousModifiedAt = old.mtime,
                        serverModifiedAt = result.data.modifiedAt
                    )
                    // 标记保存的段落高亮
                    model.savedParagraphHighlightText = restoredText
                    val paras = ParagraphSplitter.split(fullContent)
                    // Matched by raw start offset, which lines up when only the range's text was
                    // swapped. If nothing matches, the index becomes null.
                    val savedIdx = paras.indexOfFirst { it.rawStart == range.first }
                    model.savedParagraphHighlightIndex = if (savedIdx >= 0) savedIdx else null
                    model.showRestoreParagraphHistoryConfirm = false
                    model.paragraphHistoryRestoreContent = ""
                    model.dismissParagraphHistoryDialog()
                    model.toastMessage = "已恢复为此版本"
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "restoreHistoryVersion: ClientError ${result.message}")
                    model.errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "restoreHistoryVersion: ServerError ${result.message}")
                    model.errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
        } catch (e: CancellationException) {
            // Cancellation propagates instead of becoming an error message.
            throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "restoreHistoryVersion: exception", e)
            model.errorMessage = e.message ?: "网络异常，请检查连接"
        } finally {
            // Clears the busy flag on every outcome.
            model.isRestoringParagraphHistoryVersion = false
        }
    }
}
