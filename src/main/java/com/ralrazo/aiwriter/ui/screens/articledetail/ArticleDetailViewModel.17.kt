package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.ShareDataHolder
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.util.ArticleFileFormat
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.buildShareText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    private var diagnoseAdviceLocateSeq = 0L

    private var paragraphRegenerateFromAdvice = false

    internal val dialogCloseSettleMs = 220L

    private val aiGeneratedMark: String = ""

    fun showAdjacentDiagnoseAdvice(delta: Int) {
        val a = article ?: return
        val nav = diagnoseAdviceNav
        // With fewer than two entries there is nothing to step to.
        if (nav.size < 2) return
        var i = diagnoseAdviceNavIndex + delta
        // Steps by delta, skipping advice whose quote can no longer be found in the current
        // content; if nothing is found before either end, the index stays where it was.
        while (i in nav.indices) {
            val item = nav[i]
            val loc = findAdviceQuote(a.content, item.quote)
            if (loc != null) {
                diagnoseAdviceNavIndex = i
                applyDiagnoseAdviceLocate(
                    quote = item.quote,
                    advice = item.advice,
                    loc = loc,
                    canGenerate = item.canGenerate
                )
                return
            }
            i += delta
        }
        toastMessage = if (delta > 0) "后面没有可在正文定位的建议" else "前面没有可在正文定位的建议"
    }

    private fun applyDiagnoseAdviceLocate(
        quote: String,
        advice: String,
        loc: Pair<Int, IntRange>,
        canGenerate: Boolean
    ) {
        // Bumped on every locate so each result carries a new generation, even when the same quote
        // and range are located again.
        diagnoseAdviceLocateSeq++
        diagnoseAdviceLocate = DiagnoseAdviceLocate(
            paragraphIndex = loc.first,
            startInParagraph = loc.second.first,
            endInParagraph = loc.second.last + 1,
            quote = quote.trim(),
            advice = advice.trim(),
            canGenerate = canGenerate,
            locateGeneration = diagnoseAdviceLocateSeq
        )
    }

    fun clearDiagnoseAdviceLocate() {
        diagnoseAdviceLocate = null
        diagnoseAdviceNav = emptyList()
        diagnoseAdviceNavIndex = -1
    }

    fun returnToDiagnoseReport() {
        if (diagnoseReport == null) {
            toastMessage = "检测结果已失效，请从菜单重新检测"
            return
        }
        diagnoseReportFocusAdvice = diagnoseAdviceLocate?.advice
        showDiagnoseReport = true
    }

    fun regenerateFromDiagnoseAdvice() {
        val loc = diagnoseAdviceLocate ?: return
        val a = article ?: return
        val paragraphs = ParagraphSplitter.texts(a.content)
        val paraIdx = loc.paragraphIndex
        // The paragraph index comes from an earlier locate and may be out of range if the content
        // has changed since.
        if (paraIdx !in paragraphs.indices) return

        showParagraphRegenerate(paragraphs[paraIdx], paragraphs, paraIdx)
        // Set after showParagraphRegenerate so these values stay in place even if that call
        // assigns them.
        paragraphRegenerateExtraRule = stripAdviceNumbering(loc.advice)
        paragraphRegenerateFromAdvice = true
    }

    fun rediagnose() {
        launchDiagnose(reopenReport = false)
    }

    fun importToEssayLibrary() {
        showMoreMenu = false
        val a = article ?: return
        ShareDataHolder.pendingTitle = a.title.ifBlank { a.draftTitle }
        ShareDataHolder.pendingContent = a.content.ifBlank { "" }
    }

    fun openImportMaterialDialog() {
        dismissMoreMenu()
        if (article == null) return
        importMaterialError = null
        isImportingMaterial = false
        showImportMaterialDialog = true
    }

    fun dismissImportMaterialDialog() {
        if (isImportingMaterial) return
        showImportMaterialDialog = false
        importMaterialError = null
    }

    fun submitImportMaterial(title: String, content: String) {
        if (isImportingMaterial) return
        val trimmedContent = content.trim()
        if (trimmedContent.isBlank()) {
            importMaterialError = "内容不能为空"
            return
        }
        // A blank title falls back to a default name, and the title is capped at 80 characters;
        // the content is capped at 5000 after trimming.
        val trimmedTitle = title.trim()
            .ifBlank { "未命名资料" }
            .take(80)
        val safeContent = trimmedContent.take(5000)

        // Set before launching so repeat submits and dismissImportMaterialDialog return early
        // until the import finishes.
        isImportingMaterial = true
        importMaterialError = null
        viewModelScope.launch {
            runSubmitImportMaterial(title = trimmedTitle, content = safeContent)
        }
    }

    fun dismissViewEssayDialog() {
        showViewEssayDialog = false
        viewingEssay = null
    }

    fun dismissViewMaterialDialog() {
        showViewMaterialDialog = false
        viewingMaterial = null
    }

    fun viewReferenceMaterial(materialId: String) {
        val material = articleMaterials.find { it.id == materialId } ?: return
        viewingMaterial = material
        showViewMaterialDialog = true

        // Only a blank entry triggers a fetch. All materials for the article are fetched and
        // matched by id; if none matches, the blank entry stays.
        if (material.content.isBlank()) {
            fetchingMaterialDetail = true
            viewModelScope.launch {
                // A non-numeric article id clears the loading flag without fetching.
                val aid = article?.id?.toIntOrNull() ?: run {
                    fetchingMaterialDetail = false
                    return@launch
                }
                when (val result = MaterialRepository.fetchMaterialsByArticleId(aid)) {
                    is NetworkResult.Success -> {
                        val detail = result.data.find { it.id == materialId }
                        if (detail != null) {
                            viewingMaterial = detail
                        }
                    }

                    is NetworkResult.ClientError -> {
                        // The error text is shown in place of the content, on a copy of the entry.
                        viewingMaterial = material.copy(content = "加载失败: ${result.message}")
                    }

                    is NetworkResult.ServerError -> {
                        val errMsg = if (result.isNetworkError()) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                        viewingMaterial = material.copy(content = errMsg)
                    }
                }
                fetchingMaterialDetail = false
            }
        }
    }

    fun viewReferenceEssay(essayId: String) {
        // Non-numeric ids are ignored.
        val intId = essayId.toIntOrNull() ?: return
        viewModelScope.launch {
            runViewReferenceEssay(essayId = essayId, intId = intId)
        }
    }

    fun confirmDelete() {
        val a = article ?: return
        if (isDeleting) return
        isDeleting = true
        viewModelScope.launch {
            errorMessage = null
            when (val result = AppRepository.deleteGeneratedArticleFromNetwork(a.id)) {
                is NetworkResult.Success -> {
                    // The article id is a String, so version ids are compared as text.
                    val remaining = versionList.filter { it.id.toString() != a.id }
                    versionList = remaining
                    showDeleteDialog = false
                    // Waits for the dialog to finish closing before switching versions or
                    // navigating back.
                    delay(dialogCloseSettleMs)
                    if (remaining.isNotEmpty()) {
                        switchToVersion(remaining.first().id)
                    } else {
                        navigateBackTrigger++
                    }
                }

                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }

                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError()) {
                        "网络异常，请稍后重试"
                    } else {
                        "服务器异常: ${result.message}"
                    }
                }
            }
            // Reached on every branch; on failure the dialog stays open with errorMessage set.
            isDeleting = false
        }
    }

    /** 获取文章文本 */
    fun buildArticleContent(): String {
        val a = article ?: return ""
        return if (a.content.isNotBlank()) a.content else ""
    }

    fun buildFileExportContent(): String {
        val body = buildArticleContent()
        if (body.isEmpty()) return ""
        // saveFileAiMark == 1 时加 AI 生成标记；userType == 0 时始终加。
        // 导入的文章不加标记。
        val applyAiMark = (SettingsManager.saveFileAiMark == 1) || TokenManager.userType == 0
        if (!applyAiMark) return body
        if (article?.isImported == 1) return body
        return body.trimEnd() + "\n\n" + aiGeneratedMark
    }

    fun buildShareContent(): String {
        val a = article ?: return ""
        val articleText = if (a.content.isNotBlank()) a.content else ""
        val titleForShare = a.title.ifBlank { a.draftTitle }
        return buildShareText(
            title = titleForShare.takeIf { it.isNotBlank() } ?: "",
            content = articleText
        )
    }

    fun downloadFileName(format: ArticleFileFormat): String {
        val raw = article?.displayTitle().orEmpty()
        // Characters not allowed in file names become spaces, so "a/b:c" becomes "a b c" before
        // the extension is added.
        val safe = raw
            .replace(Regex("[/\\\\:*?\"<>|]"), " ")
            .trim()
            .ifBlank { "未命名" }
            .take(50)
        return "$safe.${format.extension}"
    }

    /** 将导出内容写入指定的 URI */
    fun saveToFile(
        context: Context,
        uri: Uri,
        format: ArticleFileFormat
    ) {
        // The content is built before switching to the IO dispatcher, and nothing is written when
        // it is empty.
        val content = buildFileExportContent()
        if (content.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            runSaveToFile(context = context, uri = uri, format = format, content = content)
        }
    }
}
