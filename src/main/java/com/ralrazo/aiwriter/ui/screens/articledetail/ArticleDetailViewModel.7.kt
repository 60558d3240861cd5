package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

        // ─── 重新生成文章 ───
        internal var regenerateSystemProfileId = 0
        internal var regenerateSystemArticleId = 0

        val regenerateSelectedMaterialIds = mutableStateListOf<String>()

        // ─── 段落建议：待确认片段的位置 ───
        private var pendingTextOffset: Int? = null
        private var pendingTextRangeStart: Int? = null
        private var pendingTextRangeEnd: Int? = null

        /** 段落建议：最近一次有效服务端响应的 old_content_hash */
        private var lastParagraphHash: String? = null
        /** 段落建议：与 lastParagraphHash 同步的 extra_rule 和 style_tendency */
        private var lastParagraphExtraRule: String? = null
        private var lastParagraphStyleTendency: Int? = null

        fun clearError() { errorMessage = null }
        fun clearToast() { toastMessage = null }

        /** 从 MaterialPickerState 消费重新生成材料选择结果 */
        fun consumeRegenerateMaterialPickerResult() {
            // The early return keeps the current selection when the picker produced no result.
            if (!MaterialPickerState.hasPending) return
            val (ids, titles) = MaterialPickerState.consume()
            regenerateSelectedMaterialIds.clear()
            // zip stops at the shorter list, so unmatched ids or titles get no Material.
            regenerateMaterials = ids.zip(titles).map { (id, title) ->
                Material(id, article?.profileId ?: "", title)
            }
            regenerateSelectedMaterialIds.addAll(ids)
            // With no materials chosen, the usage mode falls back to 0.
            if (ids.isEmpty()) regenerateMaterialUsageMode = 0
        }

        fun updateRegenerateMaterialUsageMode(value: Int) {
            regenerateMaterialUsageMode = value
        }

        fun showRegenerateEssayPickerDialog() {
            showRegenerateEssayPicker = true
        }

        fun dismissRegenerateEssayPicker() {
            showRegenerateEssayPicker = false
        }

        fun onRegenerateEssayPickerConfirm(
            selectedIds: List<String>,
            selectedTitles: List<String>,
            selectedProfileId: String?,
            noReference: Boolean,
        ) {
            regenerateSelectedEssayIds = selectedIds
            regenerateSelectedEssayTitles = selectedTitles
            regenerateSelectedProfileId = selectedProfileId
            regenerateNoReference = noReference
            showRegenerateEssayPicker = false
        }

        // ═══════════════════════════════════════════════════════
        // 系统画像初始化
        // ═══════════════════════════════════════════════════════

        private fun initRegenerateSystemProfile() {
            // 先用缓存值
            val cached = AppRepository.cachedSystemProfile
            // The cached ids are applied first so they are usable before the fetch returns. On
            // failure they are kept, or stay 0 if nothing was cached.
            if (cached != null) {
                regenerateSystemProfileId = cached.profileId
                regenerateSystemArticleId = cached.articleId
            }
            viewModelScope.launch {
                when (val result = AppRepository.fetchSystemProfile()) {
                    is NetworkResult.Success -> {
                        regenerateSystemProfileId = result.data.profileId
                        regenerateSystemArticleId = result.data.articleId
                    }
                    else -> {
                        Log.w("ArticleDetailVM", "initRegenerateSystemProfile: 刷新系统画像失败, 保持缓存 profileId=$regenerateSystemProfileId")
                    }
                }
            }
        }

        // ─── 段落比较：服务端下发状态与画布内容

        internal fun applyParagraphPendingResponse(data: ParagraphPendingResponse, articleId: String) {
            // 非空 hash 时缓存 hash、extra_rule、style_tendency
            if (data.oldContentHash.isNotBlank()) {
                lastParagraphHash = data.oldContentHash
                lastParagraphExtraRule = data.extraRule
                lastParagraphStyleTendency = data.styleTendency
            }

            // ① op_type=2 插入待确认
            val isInsertingPending = data.hasPending == 1 && data.opType == 2 && data.newContent.isNotBlank()
            // ② op_type=3,4 拼接生成片段
            val textGenerateNewContent = if (data.hasPending == 1 && (data.opType == 3 || data.opType == 4)) {
                buildTextGenerateNewContent(data)
            } else {
                null
            }
            // ③ 除 op_type=2 外的待确认替换块
            val isResolving = data.hasPending == 1 && data.opType != 2 &&
                data.oldContent.isNotBlank() &&
                when {
                    data.opType == 1 -> data.newContent.isNotBlank()
                    textGenerateNewContent != null -> textGenerateNewContent.first.isNotBlank()
                    else -> false
                }
            // ④ done=-2 有段落文案但无待确认块: 展示失败提示
            val failureIfNoPending = if (data.hasPending == 0) {
                when {
                    data.done == -2 -> {
                        if (data.opType == 2) {
                            ParagraphFailureInfo(2, data.oldContent, data.paragraphIndex)
                        } else if (data.oldContent.isNotBlank()) {
                            val failType = when (data.opType) {
                                3, 4 -> data.opType
                                else -> 1
                            }
                            ParagraphFailureInfo(failType, data.oldContent, data.paragraphIndex)
                        } else null
                    }
                    else -> null
                }
            } else null

            // An insertion is positioned by the anchor text rather than offsets, so all offset and
            // range fields are reset. Any stored diff hash is cleared.
            if (isInsertingPending) {
                paragraphAnimPhase = ParagraphAnimPhase.Idle
                hasPendingParagraph = true
                pendingResolved = false
                pendingOpType = 2
                pendingInsertAnchor = data.oldContent
                pendingParagraphIndex = data.paragraphIndex
                pendingTextOffset = null
                pendingTextRangeStart = null
                pendingTextRangeEnd = null
                pendingNewFragmentRange = null
                pendingOldSelectionRange = null
                pendingOldContent = ""
                pendingNewContent = data.newContent
                pendingDiffBaseline = null
                SettingsManager.setParagraphAdviceDiffHash(articleId, null)
                paragraphFailure = null
                AppRepository.dismissedParagraphLabelIds.add(articleId)
                // A failure to cancel the notification must not stop the state update.
                try { NotificationHelper.cancelArticleReadyNotification(articleId) } catch (_: Exception) {}
                viewModelScope.launch { applyParagraphPendingResponse2(articleId) }
                Log.d("ArticleDetailVM", "applyParagraphPending: 插入待确认 anchor.len=${data.oldContent.length}, new.len=${data.newContent.length}")
            } else if (isResolving) {
                paragraphAnimPhase = ParagraphAnimPhase.Idle
                hasPendingParagraph = true
                pendingResolved = false
                pendingOpType = data.opType
                pendingInsertAnchor = ""
                pendingParagraphIndex = data.paragraphIndex
                pendingOldContent = data.oldContent
                val storedHash = SettingsManager.getParagraphAdviceDiffHash(articleId)
                // The diff baseline is restored only for op_type 1, and only when the stored hash
                // matches this response's old_content_hash. Any other stored hash is stale, so it
                // is cleared.
                pendingDiffBaseline = if (data.opType == 1 && storedHash != null && storedHash == data.oldContentHash && data.oldContent.isNotBlank()) {
                    data.oldContent
                } else {
                    if (storedHash != null) {
                        SettingsManager.setParagraphAdviceDiffHash(articleId, null)
                    }
                    null
                }
                Log.d("ArticleDetailVM", "applyParagraphPending: 建议链路 diff 恢复=${pendingDiffBaseline != null}, op_type=${data.opType}")
                pendingNewContent = when (data.opType) {
                    1 -> data.newContent
                    3, 4 -> textGenerateNewContent?.first ?: ""
                    else -> ""
                }
                pendingNewFragmentRange = when (data.opType) {
                    3, 4 -> textGenerateNewContent?.second
                    else -> null
                }
                // The parse is repeated here because the offsets are kept apart from the merged
                // text.
                val parsedOffset = parsePendingTextOffset(data.opType, data.offset)
                pendingTextOffset = if (data.opType == 3) parsedOffset?.first else null
                pendingTextRangeStart = if (data.opType == 4) parsedOffset?.first else null
                pendingTextRangeEnd = if (data.opType == 4) parsedOffset?.second else null
                // Turns the half-open [start, end) into an inclusive range clamped to oldContent.
                // For example, "1,4" on a 6-character text gives 1..3. An empty span gives null.
                pendingOldSelectionRange = if (data.opType == 4 && parsedOffset != null) {
                    val start = parsedOffset.first.coerceIn(0, data.oldContent.length)
                    val end = parsedOffset.second.coerceIn(start, data.oldContent.length)
                    if (start < end) IntRange(start, end - 1) else null
                } else null
                paragraphFailure = null
                AppRepository.dismissedParagraphLabelIds.add(articleId)
                try { NotificationHelper.cancelArticleReadyNotification(articleId) } catch (_: Exception) {}
                viewModelScope.launch { applyParagraphPendingResponse4(articleId) }
                Log.d("ArticleDetailVM", "applyParagraphPending: has_pending=1, op_type=${data.opType}, done=${data.done}, old.len=${data.oldContent.length}, new.len=${pendingNewContent.length}")
            } else {
                paragraphFailure = failureIfNoPending
                pendingNewFragmentRange = null
                pendingOldSelectionRange = null
                pendingParagraphIndex = null
                when {
                    data.done == -2 -> {
                        pendingDiffBaseline = null
                        SettingsManager.setParagraphAdviceDiffHash(articleId, null)
                    }
                    data.done == 2 -> {
                        // 建议链路结束，清理 diff 记录
                        pendingDiffBaseline = null
                        SettingsManager.setParagraphAdviceDiffHash(articleId, null)
                    }
                }
                Log.d("ArticleDetailVM", "applyParagraphPending: has_pending=${data.hasPending}, op_type=${data.opType}, done=${data.done}, offset='${data.offset}', old.len=${data.oldContent.length}, new.len=${data.newContent.length}, 无待确认段落")
            }
        }

        /**
         * Returns the merged text and the inclusive range of the inserted fragment. For op_type 3
         * the fragment is inserted at the offset; for op_type 4 it replaces [start, end). Example:
         * old "abcdef", op 3, offset "2", new "XY" gives "abXYcdef" with range 2..3. Op 4, offset
         * "1,4", new "Z" gives "aZef" with range 1..1.
         */
        private fun buildTextGenerateNewContent(data: ParagraphPendingResponse): Pair<String, IntRange>? {
            val oldDoc = data.oldContent
            // newContent must be non-empty, so the highlight range below never ends before it
            // starts.
            if (oldDoc.isBlank() || data.newContent.isEmpty()) {
                Log.w("ArticleDetailVM", "buildTextGenerate: 原文或片段为空 op_type=${data.opType}, old.len=${oldDoc.length}, new.len=${data.newContent.length}")
                return null
            }
            val offset = parsePendingTextOffset(data.opType, data.offset)
            if (offset == null) {
                Log.w("ArticleDetailVM", "buildTextGenerate: offset 解析失败 op_type=${data.opType}, offset='${data.offset}'")
                return null
            }
            return when (data.opType) {
                3 -> {
                    // Clamping keeps substring from throwing when the server offset is past the
                    // end of the text.
                    val idx = offset.first.coerceIn(0, oldDoc.length)
                    val marked = oldDoc.substring(0, idx) + data.newContent + oldDoc.substring(idx)
                    val hl = IntRange(idx, idx + data.newContent.length - 1)
                    marked to hl
                }
                4 -> {
                    val startIdx = offset.first.coerceIn(0, oldDoc.length)
                    val endIdx = offset.second.coerceIn(startIdx, oldDoc.length)
                    val marked = oldDoc.substring(0, startIdx) + data.newContent + oldDoc.substring(endIdx)
                    val hl = IntRange(startIdx, startIdx + data.newContent.length - 1)
                    marked to hl
                }
                else -> null
            }
        }

        /**
         * Op 3 needs exactly one non-negative integer and returns it as (pos, pos). Op 4 needs
         * "start,end" with end > start. Anything else gives null. For example, " 5 " gives (5, 5)
         * and "7,3" gives null.
         */
        private fun parsePendingTextOffset(opType: Int, raw: String): Pair<Int, Int>? {
            val nums = raw.split(',').map { it.trim() }
            return when (opType) {
                3 -> {
                    val pos = nums.singleOrNull()?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
                    pos to pos
                }
                4 -> {
                    if (nums.size != 2) return null
                    val start = nums[0].toIntOrNull()?.takeIf { it >= 0 } ?: return null
                    val end = nums[1].toIntOrNull()?.takeIf { it >= 0 } ?: return null
                    if (end <= start) return null
                    start to end
                }
                else -> null
            }
        }

        /** 原文章的引用文章 ID（已排序）；自由文章没有引用 */
        internal fun originalReferenceIds(old: GeneratedArticle): List<Int> {
            // Free articles count as having no references. Non-numeric ids are dropped, and the
            // list is sorted so the comparison ignores order.
            if (old.isFree == 1) return emptyList()
            return old.referenceArticleIds.mapNotNull { it.toIntOrNull() }.sorted()
        }

        /** 重新生成时选中的引用文章 ID（已排序）；选择不引用时为空 */
        internal fun selectedRegenerateReferenceIds(): List<Int> {
            // The no-reference choice overrides any selected essays.
            if (!regenerateNoReference && regenerateSelectedEssayIds.isNotEmpty()) {
                return regenerateSelectedEssayIds.mapNotNull { it.toIntOrNull() }.sorted()
            }
            return emptyList()
        }

        val regenerateReferenceChanged: Boolean
            get() {
                // With no article loaded, the references are treated as changed.
                val current = article ?: return true
                return originalReferenceIds(current) != selectedRegenerateReferenceIds()
            }

}
