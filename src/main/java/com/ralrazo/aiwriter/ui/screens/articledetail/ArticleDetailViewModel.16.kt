package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.model.ExtractPointsRecord
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.AdviceScopeItem
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.ui.theme.DetailFontSize
import com.ralrazo.aiwriter.util.SettingsManager
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ArticleDetailViewModel : ViewModel() {

    /** 当前编辑对应的段落在全文中的位置 */
    private var editTargetCharRange: IntRange = IntRange.EMPTY

    private var paragraphToDeleteIndex: Int? = null

    /** 提取要点对话框最近载入的已保存文本，用于判断是否有改动 */
    private var extractPointsDialogSavedText: String = ""

    /** 按提取类型保存的要点记录 */
    private var extractPointsRecordsByType: Map<Int, ExtractPointsRecord> = emptyMap()

    /** 提交修改前若编辑器有未保存改动，先保存到服务器 */
    private suspend fun savePendingEditBeforeSubmit(old: GeneratedArticle): Boolean {
        // Returns true when there is nothing to save (no active edit, no change, or blank text),
        // so the caller goes ahead. Returns false only when the save fails, with errorMessage set.
        if (!isParagraphEditActive || editingArticleContent == editingParagraphOriginal) return true
        val newContent = editingArticleContent
        if (newContent.isBlank()) return true
        val oldPara = editingParagraphOriginal
        val range = editTargetCharRange
        // 记录的位置仍对应原段落时按位置替换，否则替换第一个匹配
        val matchesRange = !range.isEmpty() && range.endInclusive < old.content.length &&
            old.content.regionMatches(range.first, oldPara, 0, oldPara.length, ignoreCase = false)
        val merged = if (matchesRange) {
            old.content.replaceRange(range.first, range.endInclusive + 1, newContent)
        } else {
            // If the original paragraph no longer occurs, merged equals old.content. The update is
            // still sent, but no history entry is recorded.
            old.content.replaceFirst(oldPara, newContent)
        }
        return try {
            when (val result = AppRepository.updateArticleContent(old.id, merged)) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "savePendingEditBeforeSubmit: 编辑修改保存成功")
                    // Prefer the repository copy. Otherwise patch locally, using the server
                    // modifiedAt only when it is positive.
                    article = AppRepository.getGeneratedArticleById(old.id)
                        ?: old.copy(
                            content = merged,
                            modifiedAt = result.data.modifiedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                        )
                    // The saved text becomes the new baseline, so a later save compares against it
                    // and the range below stays in step with it.
                    editingParagraphOriginal = newContent
                    // With the range path, the new paragraph starts where the old one did. For
                    // example, start 10 with new length 5 gives 10..14.
                    val localStart = if (matchesRange) {
                        range.first
                    } else {
                        // The fallback takes the first occurrence of the new text. A result of -1
                        // leaves the range empty, which forces the replaceFirst path next time.
                        merged.indexOf(newContent)
                    }
                    editTargetCharRange = if (localStart >= 0) {
                        localStart until localStart + newContent.length
                    } else {
                        IntRange.EMPTY
                    }
                    if (merged != old.content) {
                        ParagraphHistoryRepository.recordSave(
                            articleId = old.id,
                            previousContent = oldPara,
                            newContent = newContent,
                            index = 0,
                            articleMtime = old.mtime,
                            articleMergeSemantics = editParagraphMode == "merge",
                            modifiedAt = result.data.modifiedAt,
                        )
                    }
                    true
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "savePendingEditBeforeSubmit: ClientError ${result.message}")
                    errorMessage = result.message
                    false
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "savePendingEditBeforeSubmit: ServerError ${result.message}")
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "savePendingEditBeforeSubmit: exception", e)
            errorMessage = e.message ?: "网络异常，请检查连接"
            false
        }
    }

    fun dismissDeleteParagraphDialog() {
        showDeleteParagraphDialog = false
        paragraphToDelete = ""
        paragraphToDeleteIndex = null
    }

    fun confirmDeleteParagraph() {
        // Captured before the dialog state is cleared, because clearing resets both values.
        val content = paragraphToDelete
        if (content.isEmpty()) return
        val idx = paragraphToDeleteIndex
        showDeleteParagraphDialog = false
        paragraphToDelete = ""
        paragraphToDeleteIndex = null
        deleteParagraph(content, idx)
    }

    // ---- 删除文章 ----

    fun requestDelete() {
        showMoreMenu = false
        showDeleteDialog = true
    }

    fun dismissDeleteDialog() {
        showDeleteDialog = false
    }

    // ---- 更多菜单 ----

    fun toggleMoreMenu() {
        showMoreMenu = !showMoreMenu
    }

    fun dismissMoreMenu() {
        showMoreMenu = false
    }

    private var detailFontAnchorProvider: (() -> DetailFontAnchor?)? = null

    internal fun setDetailBodyFontSize(size: DetailFontSize) {
        if (!canSwitchDetailBodyFontSize || size.sp == detailBodyFontSize) return
        // The anchor is taken before the size changes so the view can restore its position. It
        // stays pending until consumeDetailFontAnchor.
        pendingDetailFontAnchor = detailFontAnchorProvider?.invoke()
        detailBodyFontSize = size.sp
        SettingsManager.detailFontSize = size.sp
    }

    /** 按双击顺序切换到下一档字号 */
    fun cycleDetailBodyFontSize() {
        setDetailBodyFontSize(DetailFontSize.fromSp(detailBodyFontSize).nextByDoubleTap())
    }

    fun consumeDetailFontAnchor() {
        pendingDetailFontAnchor = null
    }

    // ---- 提取要点 ----

    fun openExtractPointsDialog() {
        dismissMoreMenu()
        val current = article ?: return
        // The dialog opens only after the records are loaded and applied, so it never shows stale
        // text.
        viewModelScope.launch {
            val state = getExtractPointsDialogState(current)
            applyExtractPointsRecord(state.requestedRecord, state.requestedType)
            extractPointsRecordsByType = state.records
            showExtractPointsDialog = true
        }
    }

    private fun applyExtractPointsRecord(record: ExtractPointsRecord?, fallbackType: Int) {
        extractPointsDialogType = record?.extractType ?: fallbackType
        extractPointsDialogText = record?.points ?: ""
        // This becomes the baseline for dirty tracking. Loading a record always starts clean.
        extractPointsDialogSavedText = extractPointsDialogText
        extractPointsDialogHasPoints = extractPointsDialogText.isNotBlank()
        extractPointsDialogExtractedAt = record?.updatedAt ?: 0L
        extractPointsDialogDirty = false
    }

    fun dismissExtractPointsDialog() {
        // Closing is blocked while an extraction is running.
        if (isExtractingPoints) return
        extractPointsDialogDirty = false
        showExtractPointsDialog = false
    }

    fun updateExtractPointsDialogType(value: Int) {
        if (isExtractingPoints || value == extractPointsDialogType) return
        extractPointsDialogType = value
        // Switching type replaces the text with that type's saved record, or empty text, and
        // discards unsaved edits.
        applyExtractPointsRecord(extractPointsRecordsByType[value], value)
    }

    fun updateExtractPointsDialogText(value: String) {
        // Input longer than 1000 characters is rejected whole, not truncated.
        if (value.length > 1000) return
        extractPointsDialogText = value
        extractPointsDialogDirty = value != extractPointsDialogSavedText
    }

    // ---- 诊断报告 ----

    fun openDiagnoseDialog() {
        dismissMoreMenu()
        val current = article ?: return
        viewModelScope.launch {
            diagnoseDialogExtractPoints = getReportDialogExtractPoints(current)
            showDiagnoseDialog = true
        }
    }

    fun dismissDiagnoseDialog() {
        if (isDiagnosing) return
        showDiagnoseDialog = false
    }

    fun submitDiagnose() = launchDiagnose(reopenReport = true)

    private fun launchDiagnose(reopenReport: Boolean) {
        val current = article ?: return
        if (isDiagnosing) return
        // The old report is kept so a failed run restores it.
        val previousReport = diagnoseReport
        // Set before launching so a second call is rejected at once.
        isDiagnosing = true
        viewModelScope.launch {
            diagnoseReport = when (
                val result = diagnoseArticleWithFallback(
                    article = current,
                    previousReport = previousReport,
                )
            ) {
                is DiagnoseReportResult.Success -> {
                    if (reopenReport) showDiagnoseReport = true
                    result.data
                }
                is DiagnoseReportResult.Error -> {
                    toastMessage = result.message
                    previousReport
                }
            }
            isDiagnosing = false
        }
    }

    fun dismissDiagnoseReport() {
        if (isDiagnosing) return
        showDiagnoseReport = false
        diagnoseReportFocusAdvice = null
    }

    fun locateDiagnoseAdviceScopeItem(item: AdviceScopeItem) {
        val adviceText = adviceScopeItemText(item)
        val quote = parseAdviceScopeQuote(adviceText)
        if (quote == null) {
            toastMessage = "该建议没有可定位的原文"
            return
        }
        // Items without a locatable quote are left out of navigation.
        val navItems = (diagnoseReport?.items ?: emptyList())
            .filter { it.text.isNotBlank() }
            .mapNotNull { scope ->
                val scopeText = adviceScopeItemText(scope)
                val scopeQuote = parseAdviceScopeQuote(scopeText) ?: return@mapNotNull null
                DiagnoseAdviceNavItem(scopeQuote, scopeText, scope.scope == "single")
            }
        locateAdviceInContent(
            quote = quote,
            advice = adviceText,
            nav = navItems,
            canGenerate = item.scope == "single",
        )
    }

    /**
     * Keeps the current navigation list and index, and only moves the highlight.
     */
    fun relocateDiagnoseAdviceQuote(quote: String) {
        val state = diagnoseAdviceLocate ?: return
        val current = article ?: return
        if (isParagraphEditActive) {
            toastMessage = "编辑模式下不支持定位"
            return
        }
        val found = findAdviceQuote(current.content, quote)
        if (found == null) {
            toastMessage = "正文中未找到对应内容"
            return
        }
        applyDiagnoseAdviceLocate(quote, state.advice, found, state.canGenerate)
    }

    private fun locateAdviceInContent(
        quote: String,
        advice: String,
        nav: List<DiagnoseAdviceNavItem>,
        canGenerate: Boolean,
    ) {
        val current = article ?: return
        if (isParagraphEditActive) {
            toastMessage = "编辑模式下不支持定位"
            return
        }
        val found = findAdviceQuote(current.content, quote)
        if (found == null) {
            toastMessage = "正文中未找到对应内容"
            return
        }
        diagnoseAdviceNav = nav
        // Matching uses trimmed advice. The index is -1 when the advice is not in the list.
        diagnoseAdviceNavIndex = nav.indexOfFirst { it.advice == advice.trim() }
        // The report is hidden only after the quote is found, so a failed locate leaves it open.
        showDiagnoseReport = false
        applyDiagnoseAdviceLocate(quote, advice, found, canGenerate)
    }
}
