package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.repository.ArticleRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphSplitter
import kotlin.ranges.IntRange
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    // 段落历史请求序号，用于丢弃过期的加载结果
    internal var paragraphHistoryRequestSeq: Int = 0

    private var paragraphHistorySourceIndex: Int? = null

    /**
     * 待删除段落原始索引。
     */
    private var paragraphToDeleteIndex: Int? = null

    private var paragraphHistorySourceText: String = ""

    internal var paragraphHistoryGroupKey: String = ""

    internal val editUndoStack: SnapshotStateList<TextFieldValue> = mutableStateListOf()

    internal val editRedoStack: SnapshotStateList<TextFieldValue> = mutableStateListOf()

    internal var editTargetCharRange: IntRange = IntRange.EMPTY

    /**
     * 字面匹配插入预览中的锚点并拼接新段落。
     */
    private fun insertParagraphIntoContent(content: String, newContent: String): String {
        if (content.isBlank()) return newContent
        val anchor = ParagraphSplitter.trimParagraph(pendingInsertAnchor)
        // An empty trimmed anchor means the new paragraph goes before all existing text.
        if (anchor.isEmpty()) return "$newContent\n\n$content"

        val spans = ParagraphSplitter.split(content)
        // The stored index is used only if that paragraph's text still equals the anchor;
        // otherwise the first paragraph with equal text is used.
        val directIndex = pendingParagraphIndex
            ?.takeIf { it in spans.indices }
            ?.takeIf { spans[it].text(content) == anchor }
        val index = directIndex ?: spans.indexOfFirst { it.text(content) == anchor }
        if (index < 0) {
            // Last resort: the untrimmed anchor is matched as raw text, and only its first
            // occurrence gets the new paragraph after it.
            if (content.contains(pendingInsertAnchor)) {
                notifyParagraphLocateAnomaly(
                    "插入定位：锚点未定位，已按文本首次出现位置插入",
                    pendingParagraphIndex,
                    null
                )
                return content.replaceFirst(pendingInsertAnchor, pendingInsertAnchor + "\n\n" + newContent)
            }
            notifyParagraphLocateAnomaly(
                "插入异常：锚点未找到，新段落已追加到文末",
                pendingParagraphIndex,
                null
            )
            return content + "\n\n" + newContent
        }
        if (directIndex == null) {
            notifyParagraphLocateAnomaly(
                pendingParagraphIndex?.let {
                    "插入定位：锚点第 ${it + 1} 段失配，已改用文本匹配（第 ${index + 1} 段之后）"
                } ?: "插入定位：无锚点索引，已改用文本匹配（第 ${index + 1} 段之后）",
                pendingParagraphIndex,
                index
            )
        }

        // 以 rawEnd 为边界插入新段落
        val rawEnd = spans[index].rawEnd
        val before = content.substring(0, rawEnd)
        // Keeps one blank line between paragraphs: "A\n" + "\n" and "A" + "\n\n" both give a blank
        // line before the new text.
        val sep = if (before.endsWith("\n")) "\n" else "\n\n"
        val after = content.substring(rawEnd)
        return "$before$sep$newContent$after"
    }

    /**
     * 替换预览中的旧段落为新内容（字面匹配）。
     */
    private fun replacePendingContent(content: String, oldContent: String, newContent: String): String {
        val oldTexts = ParagraphSplitter.texts(oldContent)
        val spans = ParagraphSplitter.split(content)
        // Old content with no paragraphs falls back to a plain replace, which changes every
        // occurrence, not just one.
        if (oldTexts.isEmpty()) {
            val replaced = content.replace(oldContent, newContent)
            notifyParagraphLocateAnomaly(
                if (replaced == content) "替换异常：旧段落未找到，正文未变更"
                else "替换异常：旧段落未定位，已按全文文本替换",
                pendingParagraphIndex,
                null
            )
            return replaced
        }
        val count = oldTexts.size

        var index: Int? = null
        var directIndex = false
        run {
            // The stored index counts only if all count paragraphs from it fit within spans and
            // match oldTexts in order; any mismatch leaves index null via return@run.
            if (pendingParagraphIndex != null && pendingParagraphIndex!! in spans.indices && pendingParagraphIndex!! + count <= spans.size) {
                for (j in 0 until count) {
                    val span = spans[pendingParagraphIndex!! + j]
                    if (span.text(content) != oldTexts[j]) return@run
                }
                index = pendingParagraphIndex
                directIndex = true
            }
        }
        if (index == null) {
            // Sliding window over consecutive paragraphs; when count exceeds spans.size the range
            // is empty and no match is found.
            for (i in 0 until spans.size - count + 1) {
                var ok = true
                for (j in 0 until count) {
                    if (spans[i + j].text(content) != oldTexts[j]) {
                        ok = false
                        break
                    }
                }
                if (ok) {
                    index = i
                    directIndex = false
                    break
                }
            }
        }

        if (index == null) {
            val replaced = content.replace(oldContent, newContent)
            notifyParagraphLocateAnomaly(
                if (replaced == content) "替换异常：旧段落未找到，正文未变更"
                else "替换异常：旧段落未定位，已按全文文本替换",
                pendingParagraphIndex,
                null
            )
            return replaced
        }

        if (!directIndex) {
            notifyParagraphLocateAnomaly(
                pendingParagraphIndex?.let {
                    "替换定位：第 ${it + 1} 段失配，已改用文本匹配（第 ${index!! + 1} 段）"
                } ?: "替换定位：无段落索引，已改用文本匹配（第 ${index!! + 1} 段）",
                pendingParagraphIndex,
                index
            )
        }

        // Replaces from the first matched paragraph's textStart to the last one's textEnd, so
        // whitespace around the run is kept.
        val startChar = spans[index!!].textStart
        val endChar = spans[index!! + count - 1].textEnd
        return content.replaceRange(startChar, endChar, newContent)
    }

    /**
     * 开始删除段落：弹出确认弹窗。
     */
    fun requestDeleteParagraph(content: String, paragraphIndex: Int? = null) {
        paragraphToDelete = content
        paragraphToDeleteIndex = paragraphIndex
        showDeleteParagraphDialog = true
    }

    suspend fun hasParagraphHistory(paragraphText: String): Boolean {
        val current = article ?: return false
        if (paragraphText.isBlank()) return false
        return ParagraphHistoryRepository.hasVersions(current.id, paragraphText)
    }

    fun openParagraphHistory(paragraphText: String, paragraphIndex: Int? = null) {
        val current = article ?: return
        if (paragraphText.isBlank()) return
        paragraphHistorySourceText = paragraphText
        paragraphHistorySourceIndex = paragraphIndex
        paragraphHistoryGroupKey = ContentHashUtil.paragraphHash(paragraphText)
        paragraphHistoryVersions = emptyList()
        paragraphHistoryIndex = 0
        paragraphHistoryLoading = true
        // Each load takes a new sequence number, so a result that arrives after a newer open or a
        // dismiss is dropped instead of overwriting the current dialog.
        paragraphHistoryRequestSeq += 1
        val requestSeq = paragraphHistoryRequestSeq
        viewModelScope.launch {
            try {
                var versions: List<ParagraphVersion> = emptyList()
                try {
                    versions = ParagraphHistoryRepository.listVersions(current.id, paragraphText)
                } catch (e: Exception) {
                    errorMessage = e.message ?: "读取段落历史版本失败"
                    versions = emptyList()
                }
                // A stale request leaves versions, index and loading flag untouched; they belong
                // to the newer request.
                if (requestSeq != paragraphHistoryRequestSeq) return@launch
                paragraphHistoryVersions = versions
                paragraphHistoryIndex = 0
                paragraphHistoryLoading = false
            } finally {
                // Also runs on cancellation, but clears the loading flag only if this is still the
                // newest request, so it cannot end a newer request's spinner.
                if (requestSeq == paragraphHistoryRequestSeq) {
                    paragraphHistoryLoading = false
                }
            }
        }
    }

    fun dismissParagraphHistoryDialog() {
        // Bumping the sequence makes any in-flight load discard its result once the dialog is
        // closed.
        paragraphHistoryRequestSeq += 1
        showParagraphHistoryDialog = false
        paragraphHistoryVersions = emptyList()
        paragraphHistoryIndex = 0
        paragraphHistoryLoading = false
        showRestoreParagraphHistoryConfirm = false
        paragraphHistoryRestoreContent = ""
        paragraphHistorySourceText = ""
        paragraphHistorySourceIndex = null
        paragraphHistoryGroupKey = ""
    }

    fun showPreviousParagraphHistoryVersion() {
        if (paragraphHistoryIndex > 0) paragraphHistoryIndex -= 1
    }

    fun showNextParagraphHistoryVersion() {
        if (paragraphHistoryIndex < paragraphHistoryVersions.lastIndex) {
            paragraphHistoryIndex += 1
        }
    }

    fun requestRestoreParagraphHistoryVersion(content: String) {
        val currentArticle = article ?: return
        // Restore is refused while a restore runs or when canRestoreParagraphHistoryVersion is
        // false.
        if (content.isBlank() || isRestoringParagraphHistoryVersion || !canRestoreParagraphHistoryVersion) return
        if (!ParagraphSplitter.isSingleParagraphText(content)) {
            return
        }
        // Restoring a version equal (after trimming) to the current paragraph would change
        // nothing.
        if (ParagraphSplitter.trimParagraph(content) ==
            ParagraphSplitter.trimParagraph(paragraphHistorySourceText)
        ) return
        // Checked again on confirm, because the article can change while the confirm dialog is
        // open.
        if (locateHistoryParagraphRange(currentArticle.content, paragraphHistorySourceIndex, paragraphHistorySourceText) == null) {
            errorMessage = "正文已变化，无法恢复此版本"
            return
        }
        paragraphHistoryRestoreContent = content
        showRestoreParagraphHistoryConfirm = true
    }

    fun dismissRestoreParagraphHistoryConfirm() {
        if (isRestoringParagraphHistoryVersion) return
        showRestoreParagraphHistoryConfirm = false
        paragraphHistoryRestoreContent = ""
    }

    fun confirmRestoreParagraphHistoryVersion() {
        if (isRestoringParagraphHistoryVersion) return
        val currentArticle = article ?: return
        val content = paragraphHistoryRestoreContent
        if (content.isBlank()) return
        if (!canRestoreParagraphHistoryVersion) {
            errorMessage = "当前状态无法恢复，请先处理正文中的待确认内容"
            dismissRestoreParagraphHistoryConfirm()
            return
        }
        val range = locateHistoryParagraphRange(currentArticle.content, paragraphHistorySourceIndex, paragraphHistorySourceText)
        if (range == null) {
            errorMessage = "正文已变化，无法恢复此版本"
            return
        }
        // rawRange is inclusive, hence last + 1 as the exclusive end.
        val replaced = currentArticle.content.replaceRange(range.first, range.last + 1, content)
        // Unchanged text is not written; the dialog just closes.
        if (replaced == currentArticle.content) {
            dismissParagraphHistoryDialog()
            return
        }
        isRestoringParagraphHistoryVersion = true
        viewModelScope.launch {
            try {
                ArticleRepository.updateArticleContent(currentArticle.id, replaced)
                // Runs only after the new content is saved, so a failed save records no history.
                ParagraphHistoryRepository.recordPendingBeforeEdit(
                    articleId = currentArticle.id,
                    paragraphText = paragraphHistorySourceText,
                    currentText = content
                )
                ParagraphHistoryRepository.commitLatestEdit(currentArticle.id, paragraphHistoryGroupKey)
                ParagraphHistoryRepository.discardPending(
                    articleId = currentArticle.id,
                    paragraphText = content
                )
                // The in-memory article is updated only after every repository call has succeeded.
                article = currentArticle.copy(content = replaced)
                snackbarMessage = "已恢复段落历史版本"
                dismissParagraphHistoryDialog()
            } catch (e: Exception) {
                errorMessage = e.message ?: "恢复段落历史版本失败"
            } finally {
                isRestoringParagraphHistoryVersion = false
            }
        }
    }

    private fun locateHistoryParagraphRange(content: String, index: Int?, text: String): IntRange? {
        val target = ParagraphSplitter.trimParagraph(text)
        if (target.isEmpty()) return null
        val paragraphs = ParagraphSplitter.split(content)
        // Trimmed raw text is compared; the stored index wins only if it still holds the same
        // paragraph, else the first equal paragraph is taken.
        val indexed = index
            ?.takeIf { idx -> paragraphs.getOrNull(idx)?.rawText(content)?.let { ParagraphSplitter.trimParagraph(it) == target } == true }
            ?.let { paragraphs[it].rawRange }
        val result = indexed ?: paragraphs.firstOrNull {
            ParagraphSplitter.trimParagraph(it.rawText(content)) == target
        }?.rawRange
        return result
    }

    /**
     * 确认删除段落：从文章内容中移除该段落并持久化。
     */
    fun deleteParagraph(content: String, paragraphIndex: Int? = null) {
        val currentArticle = article ?: return
        // Blocks a second delete until the first finishes.
        if (isDeletingParagraph) return
        isDeletingParagraph = true
        viewModelScope.launch {
            try {
                val originalContent = currentArticle.content
                val updatedContent = removeParagraphFromContent(currentArticle, originalContent, content, paragraphIndex)
                ArticleRepository.updateArticleContent(currentArticle.id, updatedContent)
                invalidateParagraphCache()
                article = currentArticle.copy(content = updatedContent)
                // 删除段落后，若正在高亮该段，清除高亮
                if (savedParagraphIndex != null ||
                    selectedParagraphIndex != null || pendingOperationParagraphIndex != null) {
                    clearSavedParagraphHighlight()
                    pendingOperationParagraphIndex = null
                }
                snackbarMessage = "已删除段落"
            } catch (e: Exception) {
                errorMessage = e.message ?: "删除段落失败"
            } finally {
                isDeletingParagraph = false
                // Runs on success and failure alike, so the confirm dialog and pending target
                // always reset.
                showDeleteParagraphDialog = false
                paragraphToDelete = ""
                paragraphToDeleteIndex = null
            }
        }
    }

    fun showEditParagraph(paragraphText: String, paragraphIndex: Int) {
        val content = article?.content ?: ""
        val range = computeParagraphCharRanges(content).getOrNull(paragraphIndex)
        editTargetCharRange = range ?: IntRange.EMPTY
        // 按字符区间切出本次编辑起始正文；切不到则使用传入的段落文本
        val original = if (range != null) {
            // Ranges are inclusive; the original comes from the article text when the index
            // resolves, and from the passed text when it doesn't.
            content.substring(range.first, range.last + 1)
        } else {
            paragraphText
        }
        editingParagraphOriginal = original
        editingArticleContent = paragraphText
        editParagraphValue = TextFieldValue(
            text = paragraphText,
            selection = TextRange(paragraphText.length)
        )
        // 清空该段落的撤销/恢复栈
        editUndoStack.clear()
        editRedoStack.clear()
        editTargetParagraphIndices = listOf(paragraphIndex)
        editParagraphMode = "normal"
        editingBaseContent = content
        if (isInsertParagraphMode) {
            exitInsertParagraphMode()
        }
        dismissMoreMenu()
        clearSavedParagraphHighlight()
        showExitEditConfirmDialog = false
        paragraphEditActive = true
    }

}
