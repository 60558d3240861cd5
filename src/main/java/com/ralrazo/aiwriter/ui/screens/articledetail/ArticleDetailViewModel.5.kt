package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.ralrazo.aiwriter.data.model.ParagraphVersion

/**
 * Every field here is Compose snapshot state, so a composable that reads it recomposes when it
 * changes. Most setters are private or internal, so screens change this state through the view
 * model rather than assigning fields directly.
 */
class ArticleDetailViewModel : ViewModel() {
    /** 详情页字号切换时的锚点提供者（由外部注入）。 */
    var detailFontAnchorProvider: (() -> DetailFontAnchor)? = null

    /** 当前待定段落操作类型 */
    var pendingOpType by mutableStateOf(0)
        private set
    /** 待定操作的段落原文 */
    var pendingOldContent by mutableStateOf<String?>(null)
        private set
    /** 待定操作的段落索引 */
    var pendingParagraphIndex by mutableStateOf<Int?>(null)
        private set
    /** INSERT：用于在结果正文中定位新插入段的锚点串 */
    var pendingInsertAnchor by mutableStateOf<String?>(null)
        private set
    /** INSERT：新增片段区间 */
    var pendingNewFragmentRange by mutableStateOf<IntRange?>(null)
        private set
    /**
     * REWRITE/POLISH：用户在原段落里选中的原文区间。为 null 表示选中整段；非 null 表示选中原文片段。
     */
    var pendingOldSelectionRange by mutableStateOf<IntRange?>(null)
        private set
    /** 新结果正文 */
    var pendingNewContent by mutableStateOf<String?>(null)
        private set
    /** diff 基准正文 */
    internal var pendingDiffBaseline by mutableStateOf<String?>(null)
        private set

    /** 确认写入中 */
    var isApplyingParagraph by mutableStateOf(false); internal set
    /** 抛弃写入中 */
    var isDiscardingParagraph by mutableStateOf(false); internal set

    /** 删除段落写入中 */
    var isDeletingParagraph by mutableStateOf(false); internal set

    /** 删除段落对话框 */
    var showDeleteParagraphDialog by mutableStateOf(false); private set

    /** 待删段落 */
    var paragraphToDelete by mutableStateOf<String?>(null)
        private set

    /** 段落历史版本对话框开关 */
    var showParagraphHistoryDialog by mutableStateOf(false); internal set

    /** 当前段落的历史版本 */
    var paragraphHistoryVersions by mutableStateOf<List<ParagraphVersion>>(emptyList()); internal set

    /** 当前展示的版本下标 */
    var paragraphHistoryIndex by mutableStateOf(0); internal set

    /** 历史版本加载中 */
    var isParagraphHistoryLoading by mutableStateOf(false); internal set

    /** 当前展示的版本（派生，供对话框渲染）。 */
    val paragraphHistoryCurrentVersion: ParagraphVersion?
        get() = paragraphHistoryVersions.getOrNull(paragraphHistoryIndex)

    /** 恢复历史版本的二次确认对话框 */
    var showRestoreParagraphHistoryConfirm by mutableStateOf(false); internal set

    /** 待恢复的版本正文 */
    var paragraphHistoryRestoreContent by mutableStateOf<String?>(null); internal set

    /** 恢复进行中 */
    var isRestoringParagraphHistoryVersion by mutableStateOf(false); internal set

    /** 当前是否允许从段落历史恢复：段落编辑/待定/等结果任一进行中都禁用。 */
    val canRestoreParagraphHistoryVersion: Boolean
        get() = !isParagraphEditActive && !hasPendingParagraph && !isAwaitingParagraphResult

    /** 段落编辑框是否激活 */
    var isParagraphEditActive by mutableStateOf(false); internal set
    /** 展开编辑框的模式 */
    var editParagraphMode by mutableStateOf<String?>(null); private set

    /** 编辑框文本 / 选区 */
    var editParagraphValue by mutableStateOf<TextFieldValue?>(null); internal set

    /** 编辑器左侧边距被单击的通知事件 */
    var editorLeftMarginTap by mutableStateOf<EditorLeftMarginTap?>(null)
        private set

    /** 编辑器左侧边距单击事件分发：seq 单调递增保证连续单击每次都有效。 */
    fun notifyEditorLeftMarginTap(relativeY: Float) {
        // Reusing the previous seq plus one makes each new value differ from the last even when
        // relativeY repeats, so a second tap at the same spot still counts as a change. The first
        // tap gets seq 1, because a null previous value counts as 0.
        editorLeftMarginTap = EditorLeftMarginTap(relativeY = relativeY, seq = (editorLeftMarginTap?.seq ?: 0) + 1)
    }
    /** 段落编辑撤销栈是否非空 */
    val canUndoParagraphEdit: Boolean get() = editUndoStack.isNotEmpty()
    /** 段落编辑重做栈是否非空 */
    val canRedoParagraphEdit: Boolean get() = editRedoStack.isNotEmpty()
    /** 段落编辑撤销栈 */
    internal val editUndoStack = mutableStateListOf<TextFieldValue>()
    /** 段落编辑重做栈 */
    internal val editRedoStack = mutableStateListOf<TextFieldValue>()
    /** 编辑目标段落索引 */
    var editTargetParagraphIndices by mutableStateOf<List<Int>>(emptyList()); internal set
    /** 编辑框打开时所基于的本地文章内容 */
    var editingBaseContent by mutableStateOf<String?>(null); internal set

    /** 保存段落高亮文本 */
    internal var savedParagraphHighlightText by mutableStateOf<String?>(null)
    /**
     * This is passed as preferredIndex next to the text, so the highlight lookup has a hint when
     * the same paragraph text occurs more than once.
     */
    internal var savedParagraphHighlightIndex by mutableStateOf<Int?>(null)

    /**
     * 保存段落高亮索引集合：候选段落文本可能在正文中多处出现，用
     * locateSavedParagraphIndices 收集全部命中索引一并高亮。
     *
     * derivedStateOf：仅在依赖的 state 变化时重新计算。
     */
    private val savedParagraphHighlightIndicesState = derivedStateOf {
        // This recomputes only when the article content, the highlight text or the preferred index
        // changes. With no article loaded, the search runs on an empty string.
        locateSavedParagraphIndices(
            content = article?.content.orEmpty(),
            editedText = savedParagraphHighlightText,
            preferredIndex = savedParagraphHighlightIndex,
        )
    }
    /**
     * This is read through the derived state, so callers get the cached set and don't rerun the
     * search on every read.
     */
    val savedParagraphHighlightIndices: Set<Int>
        get() = savedParagraphHighlightIndicesState.value

    /** 编辑时的原始正文 */
    var editingParagraphOriginal by mutableStateOf<String?>(null); internal set

    /** 编辑中的实时正文 */
    var editingArticleContent by mutableStateOf(""); var isEditingParagraph by mutableStateOf(false); internal set
    /** 退出编辑确认对话框 */
    var showExitEditConfirmDialog by mutableStateOf(false)
        private set

    /** —— 文章正文生成相关 —— */
    /** 正文生成对话框开关 */
    var showTextGenerateDialog by mutableStateOf(false)
        private set
    /** 正文生成模式 */
    var textGenerateMode by mutableStateOf<String?>(null)
        private set
    /** 段落尾插入模式下，目标段落的完整文本 */
    var textGenerateParagraphText by mutableStateOf<String?>(null)
        private set
    var textGenerateCursorOffset by mutableStateOf(0)
        private set

    /** 编辑框的选区快照（开始 / 结束 offset）。无选区时 start==end 即光标位置。 */
    var textGenerateSelectionStart by mutableStateOf(0)
        private set
    /**
     * This is kept separately from the cursor offset. When no text is selected, it equals
     * textGenerateSelectionStart.
     */
    var textGenerateSelectionEnd by mutableStateOf(0)
        private set

    /** 正文生成的额外约束 */
    var textGenerateExtraRule by mutableStateOf<String?>(null)
        private set
    /** 正文生成的文风倾向 */
    var textGenerateStyleTendency by mutableStateOf(0)
        private set
    /** 正文生成请求进行中 */
    var isTextGenerating by mutableStateOf(false)
        private set

    /** 待定结果是否已就绪 */
    var pendingResolved by mutableStateOf(false)
        private set

    /** 段落编辑失败态 */
    var paragraphFailure by mutableStateOf<ParagraphFailureInfo?>(null); private set
    /** 等待段落结果中 */
    var isAwaitingParagraphResult by mutableStateOf(false); private set
    /** 等待期间锁定的目标段落文本 */
    var awaitingParagraphTargetText by mutableStateOf<String?>(null); private set
    /** 等待期间锁定的目标段落索引 */
    var awaitingParagraphIndex by mutableStateOf<Int?>(null); private set
    /** 等待期间锁定的操作类型 */
    var awaitingParagraphOpType by mutableStateOf(0); private set
    /** 等待期间锁定的选区 */
    var awaitingParagraphSelectionRange by mutableStateOf<IntRange?>(null); private set

    /** 等待结束计数 */
    var awaitingResultSettledTick by mutableStateOf(0)
        private set
    /** 详情页正文字号 */
    var detailBodyFontSize by mutableStateOf(16)
        private set
    /**
     * Switching the font size needs every one of these conditions to hold. Any active edit,
     * pending result, insert mode, outstanding paragraph request or diagnosis locate disables it.
     */
    val canSwitchDetailBodyFontSize: Boolean get() = !isParagraphEditActive && !hasPendingParagraph && !isInsertParagraphMode && !isAwaitingParagraphResult && diagnoseAdviceLocate == null

    /** 待消费的字号切换锚点 */
    var pendingDetailFontAnchor by mutableStateOf<DetailFontAnchor?>(null)
        private set
    /** 段落写入动画阶段 */
    var paragraphAnimPhase by mutableStateOf<ParagraphAnimPhase?>(null); internal set
    /**
     * Only the Confirming and Discarding phases count as animating. A null phase or any other
     * phase returns false.
     */
    val isParagraphAnimating: Boolean get() = paragraphAnimPhase == ParagraphAnimPhase.Confirming || paragraphAnimPhase == ParagraphAnimPhase.Discarding

    // === UI 状态 ===
    /** 文章删除中 */
    var isDeleting by mutableStateOf(false)
        private set
    var showDeleteDialog by mutableStateOf(false)
        private set
    var showMoreMenu by mutableStateOf(false)
        private set
    /** 更多菜单的水平对齐锚点 */
    var moreMenuAnchorX by mutableStateOf(0f)
    var showViewEssayDialog by mutableStateOf(false); internal set

}
