package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.ParagraphSplitter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    companion object {
        private const val TAG = "ArticleDetailVM"
    }

    // ========== 段落重写 ==========

    // 上次段落操作的哈希、额外要求与风格倾向；同一段落再次打开时自动回填
    private var lastParagraphHash: String = ""

    private var lastParagraphExtraRule: String = ""

    /** 上次该段落修改时使用的风格倾向；null 表示未记录 */
    private var lastParagraphStyleTendency: Int? = null

    /** 段落重写弹窗是否从「重试」入口打开 */
    private var paragraphRegenerateFromRetry = false

    /** 段落重写针对的段落下标；null = 无法定位 */
    private var paragraphRegenerateTargetIndex: Int? = null

    /** 段落弹窗是否来自「采纳意见」 */
    private var paragraphRegenerateFromAdvice: Boolean = false

    // ========== 插入段落 ==========

    /** 插入段落时的锚点段落正文 */
    private var insertParagraphOldContent: String? = null

    /** 插入锚点段落下标（0-based）；锚点为空时为 null */
    private var insertParagraphAnchorIndex: Int? = null

    /** 当前插入段落对话框是否来自「重试」按钮 */
    private var insertParagraphFromRetry: Boolean = false

    /** 已静默放弃过的失败信息，避免重复触发 */
    private var abandonedFailure: ParagraphFailureInfo? = null

    /** 自由写作提交后，通知 UI 返回前等待对话框关闭的时长（毫秒） */
    internal val dialogCloseSettleMs: Long = 120L

    fun regenerate(
        content: String,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        keepVersion: Int,
        draftTitle: String
    ) {
        val currentArticle = article ?: return
        if (isRegenerating) return

        // 导入文章且无骨架：先提取骨架，不进入重新生成主链路
        val needExtract = currentArticle.isImported == 1 && currentArticle.draftContent.isNullOrBlank()
        // An imported article with a blank draft only extracts points. isRegenerating is not set
        // on this path.
        if (needExtract) {
            extractImportArticlePoints()
            return
        }

        // Set synchronously before launching, so a second call before the coroutine starts is
        // rejected at the check above.
        isRegenerating = true
        viewModelScope.launch {
            regenerateArticle(
                currentArticle = currentArticle,
                draftTitle = draftTitle,
                viewModel = this@ArticleDetailViewModel,
                draftContent = content,
                extraRule = extraRule,
                styleTendency = styleTendency,
                generateContentScope = generateContentScope,
                keepVersion = keepVersion
            )
        }
    }

    /**
     * 内部：导入文章提取骨架（draftContent 为空时由 [regenerate] 调用）。
     */
    private fun extractImportArticlePoints() {
        val currentArticle = article ?: return
        if (isExtractingPoints) return

        isExtractingPoints = true
        viewModelScope.launch {
            extractImportPoints(currentArticle, this@ArticleDetailViewModel)
        }
    }

    /**
     * 「提取骨架」按钮入口：复用 [isExtractingPoints] 加锁，异步提取当前文章的骨架。
     */
    fun submitExtractPoints() {
        val currentArticle = article ?: return
        if (isExtractingPoints) return

        // Shares the lock with the import extraction, so the two extractions never start together.
        isExtractingPoints = true
        viewModelScope.launch {
            submitExtractPointsRequest(currentArticle, this@ArticleDetailViewModel)
        }
    }

    /**
     * 「提取骨架」对话框的「应用并重新生成」按钮入口。
     *
     * 行为：
     *  1. 重置 dirty 标志并关闭对话框
     *  2. 把对话框中（去掉首尾空白后）的骨架写入 pendingFreeWritingPoints
     */
    fun generateArticleFromExtractedPoints() {
        if (isExtractingPoints) return
        val text = extractPointsDialogText.trim()
        // Blank text leaves the dialog open and the dirty flag unchanged.
        if (text.isEmpty()) return

        extractPointsDialogDirty = false
        showExtractPointsDialog = false
        pendingFreeWritingPoints = text
    }

    /** 读取完 pendingFreeWritingPoints 后调用消费，避免下次打开残留。 */
    fun consumePendingFreeWritingPoints() {
        pendingFreeWritingPoints = null
    }

    /**
     * 自由写作提交后，等待对话框关闭，再通过 [navigateBackTrigger] 自增通知 UI 返回上一页。
     */
    fun onFreeWritingSubmitted() {
        viewModelScope.launch {
            delay(dialogCloseSettleMs)
            // Incrementing gives every submission a new value, so each one is seen as a change
            // even if the previous one was never consumed.
            navigateBackTrigger = navigateBackTrigger + 1
        }
    }

    /**
     * 把提取到的骨架写回文章 draftContent，并更新缓存与 regenerateDraftPoints。
     */
    internal fun applyExtractedPoints(points: String) {
        val currentArticle = article ?: return
        // copy keeps every other field and replaces only draftContent.
        val updatedArticle = currentArticle.copy(draftContent = points)
        article = updatedArticle
        AppRepository.updateGeneratedArticleInCache(updatedArticle)
        regenerateDraftPoints = points
    }

    // ========== 段落重写 ==========

    fun showParagraphRegenerate(
        paragraphText: String,
        allParagraphTexts: List<String>,
        currentIndex: Int,
        fromRetry: Boolean = false,
        targetIndex: Int? = currentIndex
    ) {
        paragraphRegenerateContent = paragraphText
        paragraphRegenerateFromRetry = fromRetry
        paragraphRegenerateTargetIndex = targetIndex
        pendingDiffBaseline = null
        paragraphRegenerateFromAdvice = false
        val list = allParagraphTexts.ifEmpty { listOf(paragraphText) }
        paragraphRegenerateAllTexts = list
        // The list holds at least one element, so 0..lastIndex is a valid range. Out-of-range
        // indexes are clamped: -1 becomes 0, and 9 with three paragraphs becomes 2.
        val idx = currentIndex.coerceIn(0, list.lastIndex)
        paragraphRegenerateCurrentIndex = idx
        paragraphRegenerateMode = "normal"
        // 按段落哈希回填上次的额外要求 + 风格倾向；哈希未命中则清空额外要求、
        // 风格倾向沿用文章级默认。段落内容改变会让哈希变化，自然回到默认。
        val paraHash = ContentHashUtil.paragraphHash(paragraphText)
        // An empty hash never counts as a hit, so the initial empty lastParagraphHash cannot match
        // anything.
        if (paraHash.isNotEmpty() && paraHash == lastParagraphHash) {
            paragraphRegenerateExtraRule = lastParagraphExtraRule
            // With no remembered tendency, fall back to the article's tendency, then to 1 when
            // there is no article.
            val rememberedTendency = lastParagraphStyleTendency
                ?: (article?.styleTendency ?: 1)
            paragraphRegenerateStyleTendency = rememberedTendency
            android.util.Log.d(
                TAG,
                "showParagraphRegenerate: 哈希命中($paraHash)，回填上次设置 tendency=${paragraphRegenerateStyleTendency}, rule.len=${lastParagraphExtraRule.length}"
            )
        } else {
            paragraphRegenerateExtraRule = ""
            // 未命中按文章级默认
            val articleLevelDefault = article?.styleTendency ?: 1
            paragraphRegenerateStyleTendency = articleLevelDefault
        }
        showParagraphRegenerateDialog = true
    }

    fun dismissParagraphRegenerateDialog() {
        showParagraphRegenerateDialog = false
    }

    /**
     * 「重试段落」入口：仅在待处理操作为段落重写、且不在应用 / 放弃 / 动画中时，
     * 以原段落正文重新打开段落重写弹窗。
     *
     * 优先使用 pendingParagraphIndex（其段落仍与原文首段一致时），否则按原文首段在当前正文中查找；
     * 找不到时只以原段落作为唯一上下文打开。
     */
    fun retryParagraphRegenerate() {
        if (!hasPendingParagraph || pendingOpType != 1 || isApplyingParagraph || isDiscardingParagraph) return
        if (paragraphAnimPhase != ParagraphAnimPhase.Idle) return

        val baseText = pendingOldContent
        val currentParas = ParagraphSplitter.texts(article?.content ?: "")
        val baseFirst = ParagraphSplitter.texts(baseText).firstOrNull() ?: ""
        val preferredIndex = pendingParagraphIndex
            ?.takeIf { it in currentParas.indices && currentParas[it] == baseFirst }
        // The stored index is used only while the paragraph at that index still equals the first
        // paragraph of the old content. Otherwise the first equal paragraph is searched, and -1
        // means it was not found.
        val targetIndex = preferredIndex ?: currentParas.indexOf(baseFirst)

        // 重新打开弹窗会清空差异基准，先保存，打开后再恢复
        val baseline = pendingDiffBaseline

        if (targetIndex >= 0) {
            showParagraphRegenerate(
                paragraphText = baseText,
                allParagraphTexts = currentParas,
                currentIndex = targetIndex,
                fromRetry = true,
                targetIndex = targetIndex
            )
        } else {
            // With no match, the old text becomes the only context paragraph, and targetIndex is
            // null so the result is not tied to any current paragraph.
            showParagraphRegenerate(
                paragraphText = baseText,
                allParagraphTexts = listOf(baseText),
                currentIndex = 0,
                fromRetry = true,
                targetIndex = null
            )
        }
        // showParagraphRegenerate clears pendingDiffBaseline and resets
        // paragraphRegenerateFromAdvice, so the saved baseline is put back afterwards. The advice
        // flag is true only when a baseline existed before reopening.
        pendingDiffBaseline = baseline
        paragraphRegenerateFromAdvice = baseline != null
    }

    /**
     * 进入插入段落模式并记录聚焦的参考段落下标。
     *
     * 已有待处理段落时不进入，返回 `false`；否则返回 `true`。
     */
    fun enterInsertParagraphMode(focusParagraphIndex: Int): Boolean {
        // Refuses to enter while a pending paragraph exists, so insert mode never overlaps an
        // unresolved operation.
        if (hasPendingParagraph) return false
        insertFocusParagraphIndex = focusParagraphIndex
        isInsertParagraphMode = true
        return true
    }

    /**
     * 切换插入段落模式。
     *  - 进入模式时：若已有待处理段落则忽略
     *  - 退出模式时：见 [exitInsertParagraphMode]
     */
    fun toggleInsertParagraphMode(focusParagraphIndex: Int) {
        if (isInsertParagraphMode) {
            exitInsertParagraphMode()
        } else {
            if (hasPendingParagraph) return
            insertFocusParagraphIndex = focusParagraphIndex
            isInsertParagraphMode = true
        }
    }

    /**
     * 退出插入模式，并把聚焦的参考段落下标重置为 -1。
     */
    fun exitInsertParagraphMode() {
        isInsertParagraphMode = false
        insertFocusParagraphIndex = -1
    }

    /**
     * 显示插入段落 Dialog。
     * @param position 插入到第 (position) 个段内容之后（0 表示文章开头之前）
     * @param anchorText position 前一段（锚点）的正文
     * @param fromRetry 是否从「重试」入口打开
     * @param anchorIndex 插入锚点的下标，默认 position-1；position == 0 时为 null
     */
    fun showInsertParagraph(
        position: Int,
        anchorText: String,
        allParagraphTexts: List<String>,
        fromRetry: Boolean = false,
        anchorIndex: Int? = if (position > 0) position - 1 else null,
    ) {
        insertParagraphPosition = position
        insertParagraphOldContent = anchorText
        // A blank anchor always gets a null index, whatever anchorIndex was passed, matching
        // position 0 meaning the article start.
        insertParagraphAnchorIndex = if (ParagraphSplitter.trimParagraph(anchorText).isEmpty()) null else anchorIndex
        insertParagraphFromRetry = fromRetry
        // position 0 引用文章首段；其余为锚点自身
        val referenceText = if (position == 0) {
            // For position 0 the reference is the article's first paragraph, or empty when the
            // article has no content.
            ParagraphSplitter.texts(article?.content ?: "").firstOrNull() ?: ""
        } else {
            anchorText
        }
        insertParagraphReferenceText = referenceText
        paragraphRegenerateMode = "insert"
        paragraphRegenerateContent = ""
        // 复用段落重写弹窗需要的上下文字段；插入点由 insertParagraphPosition 决定
        paragraphRegenerateAllTexts = allParagraphTexts.ifEmpty { listOf(insertParagraphReferenceText) }
        // 插入段落同样按「锚点哈希」回填上次额外要求 + 风格倾向
        val anchorHash = ContentHashUtil.insertAnchorHash(anchorText)
        // Anchor hashes and paragraph hashes share lastParagraphHash, so only the most recent
        // rewrite or insert is remembered.
        if (anchorHash.isNotEmpty() && anchorHash == lastParagraphHash) {
            paragraphRegenerateExtraRule = lastParagraphExtraRule
            val rememberedTendency = lastParagraphStyleTendency
                ?: (article?.styleTendency ?: 1)
            paragraphRegenerateStyleTendency = rememberedTendency
            android.util.Log.d(
                TAG,
                "showInsertParagraph: 锚点哈希命中($anchorHash)，回填上次设置 tendency=${paragraphRegenerateStyleTendency}, rule.len=${lastParagraphExtraRule.length}"
            )
        } else {
            paragraphRegenerateExtraRule = ""
            paragraphRegenerateStyleTendency = article?.styleTendency ?: 1
        }
        showParagraphRegenerateDialog = true
    }

    /**
     * 「插入段落」的重试入口：仅在待处理操作为插入段落、且不在应用 / 放弃 / 动画中时，
     * 按待处理锚点重新打开插入段落 Dialog。
     *
     * 锚点为空时插入到文章开头；否则优先使用 pendingParagraphIndex，再按锚点正文查找，
     * 找不到锚点时插入位置为 1。
     */
    fun retryInsertParagraph() {
        if (!hasPendingParagraph || pendingOpType != 2) return
        if (isApplyingParagraph || isDiscardingParagraph) return
        if (paragraphAnimPhase != ParagraphAnimPhase.Idle) return

        val anchor = pendingInsertAnchor
        val currentParas = ParagraphSplitter.texts(article?.content ?: "")
        val anchorTrimmed = ParagraphSplitter.trimParagraph(anchor)
        val anchorPreferredIndex = pendingParagraphIndex
            ?.takeIf { it in currentParas.indices && currentParas[it] == anchorTrimmed }
        val anchorIndex = if (anchorTrimmed.isEmpty()) {
            null
        } else {
            anchorPreferredIndex ?: currentParas.indexOf(anchorTrimmed).takeIf { it >= 0 }
        }
        // A blank anchor inserts at 0, before the first paragraph. Otherwise the insert goes after
        // the anchor: an anchor at index 3 gives position 4. An anchor that cannot be found gives
        // position 1.
        val position = if (anchorTrimmed.isEmpty()) 0 else (anchorIndex ?: 0) + 1
        showInsertParagraph(
            position = position,
            anchorText = anchor,
            allParagraphTexts = currentParas,
            fromRetry = true,
            anchorIndex = anchorIndex
        )
    }

    /**
     * 静默放弃当前失败段落；同一失败只触发一次，且需要当前文章有 id。
     */
    fun abandonFailedParagraphSilently() {
        val failure = paragraphFailure ?: return
        // 已经放弃过的失败不再重复触发
        if (failure == abandonedFailure) return
        // Without an article id nothing is recorded, so a later call can still abandon this
        // failure.
        val articleId = article?.id ?: return

        // The failure is recorded before launching, so repeated calls for the same failure return
        // early even while the request is still running.
        abandonedFailure = failure
        viewModelScope.launch {
            AppRepository.abandonFailedParagraph(articleId)
        }
    }

}
