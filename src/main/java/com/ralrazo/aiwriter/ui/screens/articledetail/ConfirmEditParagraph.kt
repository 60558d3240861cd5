/*
 * Submits the full edited article text to the server and pads short requests so the wait lasts at
 * least 300 ms. On success it reloads the article and records a manual paragraph edit when the
 * body changed. It then sets the highlight text and index and clears the paragraph-edit session.
 * Client and server errors and thrown exceptions only set errorMessage, and isEditingParagraph is
 * reset on every path through finally.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.compose.ui.text.input.TextFieldValue
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.util.ParagraphSplitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** 请求最短耗时（毫秒） */
private const val MIN_REQUEST_DURATION = 300L

/**
 * 提交编辑的段落/全文内容（调用后端更新 API，成功后刷新本地文章）。
 *
 * 流程：
 * 1. 记录起始时间，调用 [fullContent] 提交后端
 * 2. 若耗时 < MIN_REQUEST_DURATION (300ms)，补足到 300ms 再继续
 * 3. Success → 拉 article 详情、记录 paragraph_edits、保存高亮、退出编辑状态
 * 4. ClientError / ServerError → 设 errorMessage
 * 5. 异常 → 设 errorMessage（取 exception.message 或"网络异常"）
 * 6. finally → setEditingParagraph(false)
 *
 * @param old 当前已加载的 GeneratedArticle（用于 id / content / mtime 比对）
 * @param fullContent 完整文章内容
 * @param originalText 编辑前段落原文
 * @param editedText 用户编辑后的段落文本（用于高亮定位）
 * @param useRange 是否按 [range] 定位高亮段落
 * @param range 目标段落字符区间
 */
internal suspend fun ArticleDetailViewModel.confirmEditParagraph(
    old: GeneratedArticle,
    fullContent: String,
    originalText: String,
    editedText: String,
    useRange: Boolean,
    range: IntRange
) {
    try {
        val startTime = System.currentTimeMillis()
        val result = AppRepository.updateArticleContent(old.id, fullContent)
        // 保证请求至少耗时 300ms
        val elapsed = System.currentTimeMillis() - startTime
        // For example, a request that returns after 120 ms waits another 180 ms, and a request
        // taking 300 ms or more adds no delay.
        if (elapsed < MIN_REQUEST_DURATION) {
            delay(MIN_REQUEST_DURATION - elapsed)
        }
        when (result) {
            is NetworkResult.Success -> {
                Log.d("ArticleDetailVM", "editParagraph: 成功")

                val updated = AppRepository.getGeneratedArticleById(old.id)
                // If the reload returns null, the article keeps the previously loaded one rather
                // than becoming null.
                article = updated ?: old
                // 成功保存 → 记录 paragraph_edits（batch_id=0，直接保存）
                if (fullContent != old.content) {
                    ParagraphHistoryRepository.recordSave(
                        old.id,
                        originalText,
                        editedText,
                        ParagraphVersion.SOURCE_MANUAL,
                        old.mtime,
                        editParagraphMode == "merge",
                        result.data.modifiedAt,
                    )
                }
                // 保存成功后高亮文本
                savedParagraphHighlightText = editedText
                // Finds the paragraph in the new content whose rawStart equals range.first. For
                // example, with range.first 120 and paragraphs starting at 0, 80 and 120, the
                // index is 2. The result is null when useRange is false or no paragraph starts at
                // that offset.
                savedParagraphHighlightIndex = (
                    if (useRange) {
                        // 估算替换后段落索引
                        ParagraphSplitter.split(fullContent).indexOfFirst { it.rawStart == range.first }
                            .takeIf { idx -> idx >= 0 }
                    } else null
                )

                // The session fields, including the undo and redo stacks, are cleared only on
                // success, so after a failed submit the user's edit stays in place and can be
                // retried.
                isParagraphEditActive = false
                editTargetParagraphIndices = emptyList()
                editTargetCharRange = IntRange.EMPTY
                editingBaseContent = ""
                editingArticleContent = ""
                editingParagraphOriginal = ""
                editParagraphValue = TextFieldValue("")
                editUndoStack.clear()
                editRedoStack.clear()

                toastMessage = result.data.message
            }
            is NetworkResult.ClientError -> {
                Log.w("ArticleDetailVM", "editParagraph: ClientError ${result.message}")
                errorMessage = result.message
            }
            is NetworkResult.ServerError -> {
                Log.e("ArticleDetailVM", "editParagraph: ServerError ${result.message}")
                // Network failures show a generic retry message instead of the server's text.
                val errorMsg = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                errorMessage = errorMsg
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, and the finally block still resets
        // isEditingParagraph.
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "editParagraph: exception", e)
        errorMessage = e.message ?: "网络异常，请检查连接"
    } finally {
        isEditingParagraph = false
    }
}
