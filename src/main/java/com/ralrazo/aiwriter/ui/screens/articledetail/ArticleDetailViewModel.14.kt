package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    /** 用户点击"重试"按钮标记 */
    private var textGenerateFromRetry = false
    /** 段落序号 */
    private var textGenerateTargetIndex: Int? = null

    // ---- 段落规则/排版风格缓存（内存级） ----
    /** 上次段落操作提交的段落哈希 */
    private var lastParagraphHash: String? = null
    /** 上次段落操作的修改规则 */
    private var lastParagraphExtraRule: String? = null
    /** 上次段落操作的排版风格（null=未设置过） */
    private var lastParagraphStyleTendency: Int? = null

    // ---- 段落操作对话框控制 ----

    /** 打开插入文本对话框 */
    private fun openInsertTextDialog(paragraphText: String, cursorOffset: Int, fromRetry: Boolean = false, targetIndex: Int? = null) {
        textGenerateMode = "insert"
        textGenerateParagraphText = paragraphText
        // The cursor is clamped to 0..length, so an offset outside the paragraph lands at its
        // start or end.
        textGenerateCursorOffset = cursorOffset.coerceIn(0, paragraphText.length)
        textGenerateFromRetry = fromRetry
        textGenerateTargetIndex = targetIndex
        applyTextGenerateSettingsPrefill(paragraphText)
        setShowTextGenerateDialog(true)
    }

    /** 打开段落润色对话框 */
    private fun openRegenerateTextDialog(paragraphText: String, rangeStart: Int, rangeEnd: Int, fromRetry: Boolean = false, targetIndex: Int? = null) {
        textGenerateMode = "regenerate"
        textGenerateParagraphText = paragraphText
        textGenerateSelectionStart = rangeStart.coerceIn(0, paragraphText.length)
        // The end is clamped to at least the start, so the selection is never reversed: with a
        // 10-character paragraph, start 12 and end 5 both become 10.
        textGenerateSelectionEnd = rangeEnd.coerceIn(textGenerateSelectionStart, paragraphText.length)
        textGenerateFromRetry = fromRetry
        textGenerateTargetIndex = targetIndex
        applyTextGenerateSettingsPrefill(paragraphText)
        setShowTextGenerateDialog(true)
    }

    /**
     * 段落操作设置缓存预填：段落哈希命中 → 回填上次规则+排版风格；未命中 → 清空规则+预填文章风格。
     */
    private fun applyTextGenerateSettingsPrefill(paragraphText: String) {
        val hash = ContentHashUtil.paragraphHash(paragraphText)
        // An empty hash never counts as a hit, so paragraphs that hash to empty never inherit each
        // other's rule or style.
        if (hash.isNotEmpty() && hash == lastParagraphHash) {
            // 缓存命中：回填上次规则+排版风格
            textGenerateExtraRule = lastParagraphExtraRule
            // If no style was cached, this falls back to the article's style, then to 1.
            textGenerateStyleTendency = lastParagraphStyleTendency ?: getArticle()?.styleTendency ?: 1
            Log.d(
                "ArticleDetailVM",
                "applyTextGenerateSettingsPrefill: 哈希命中($hash)，回填上次设置 tendency=${textGenerateStyleTendency}, rule.len=${lastParagraphExtraRule!!.length}"
            )
        } else {
            // 缓存未命中：规则清空，排版风格预填文章默认风格
            textGenerateExtraRule = ""
            textGenerateStyleTendency = getArticle()?.styleTendency ?: 1
        }
    }

    /** 关闭文本生成对话框 */
    fun dismissTextGenerateDialog() {
        setShowTextGenerateDialog(false)
    }

    /**
     * 提交"插入文本"操作。
     * 先请求通知权限并保存 pendingEdit，再调插入接口，最小提示时长 300ms。
     */
    fun submitInsertText(requirement: String, styleTendency: Int) {
        val article = getArticle() ?: return
        // Blocks a second submit while one is running; the flag is set before the coroutine
        // starts, so repeated taps cannot slip in.
        if (isTextGenerating) return
        isTextGenerating = true

        viewModelScope.launch {
            try {
                val startTime = System.currentTimeMillis()
                PermissionRequester.requestNotificationPermission()

                // 先保存 pendingEdit，成功后才调插入接口
                if (!savePendingEditBeforeSubmit(article)) {
                    // Returning here still runs the finally block, so the in-progress flag is
                    // cleared.
                    return@launch
                }

                // 读取"提交后留在详情页"开关
                val stayInDetail = SettingsManager.getParagraphSubmitStayInDetail() == 1

                val result = AppRepository.submitInsertText(
                    articleId = article.id,
                    paragraphText = textGenerateParagraphText,
                    cursorOffset = textGenerateCursorOffset,
                    targetIndex = textGenerateTargetIndex,
                    extraRequirement = requirement.trim(),
                    styleTendency = styleTendency,
                    fromRetry = textGenerateFromRetry,
                    stayInDetail = stayInDetail
                )

                Log.d("ArticleDetailVM", "submitInsertText: result=${result.javaClass.simpleName}")

                // 确保最小提示时长 300ms
                val elapsed = System.currentTimeMillis() - startTime
                // Pads the wait to at least 300 ms: a result after 120 ms waits another 180 ms;
                // one after 300 ms or more waits nothing.
                if (elapsed < 300) delay(300 - elapsed)

                when (result) {
                    is NetworkResult.Success -> {
                        exitAfterTextGenerateSubmit(opType = 3, stayInDetail)
                    }
                    is NetworkResult.ClientError -> {
                        setErrorMessage(result.message)
                    }
                    is NetworkResult.ServerError -> {
                        setErrorMessage(
                            if (result.isNetworkError()) "网络异常，请稍后重试"
                            else "服务器异常: ${result.message}"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as an error; the finally
                // block still runs.
                throw e  // 重抛协程取消
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitInsertText: unexpected exception", e)
                setErrorMessage(e.message ?: "网络异常，请检查连接")
            } finally {
                isTextGenerating = false  // 无论成功、失败或取消都复位
            }
        }
    }

}
