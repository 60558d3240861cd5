package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralrazo.aiwriter.ui.screens.articledetail.fetchParagraphPending as fetchParagraphPendingBody
import com.ralrazo.aiwriter.ui.screens.articledetail.fetchVersions as fetchVersionsRemote
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.ShareDataHolder
import com.ralrazo.aiwriter.data.model.ExtractPointsRecord
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.AdviceScopeItem
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository
import com.ralrazo.aiwriter.ui.theme.DetailFontSize
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.ArticleFileFormat
import com.ralrazo.aiwriter.util.ContentHashUtil
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ParagraphHintManager
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.buildShareText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn
import kotlin.text.trim
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Nearly every field is snapshot state read by the screen. Setters are internal or private, so
 * only this class and code in the same module can change them.
 */
class ArticleDetailViewModel : ViewModel() {


    /** 文章内容是否正在加载 */
    var isLoading by mutableStateOf(false)
        internal set

    /** 详情是否已经成功加载到内存 */
    var isDetailLoaded by mutableStateOf(false)
        internal set

    /** 详情加载是否失败 */
    var hasLoadError by mutableStateOf(false)
        internal set

    /** 轻量刷新状态 */
    var isRefreshing by mutableStateOf(false)
        internal set

    /** 当前查看的文章 */
    private var _article by mutableStateOf<GeneratedArticle?>(null)

    /** 写入时统一换行符，内容未变化时保留原对象 */
    var article: GeneratedArticle?
        get() = _article
        /**
         * Every read of article returns what this setter stored, so offsets later computed with
         * ParagraphSplitter.split, regionMatches and replaceRange all refer to the normalized
         * text. A null value is stored as null, and a changed copy differs from its input only in
         * content.
         */
        internal set(value) {
            _article = value?.let {
                val normalized = ParagraphSplitter.normalizeNewlines(it.content)
                if (normalized == it.content) it else it.copy(content = normalized)
            }
        }

    /** 档案名称 */
    var profileName by mutableStateOf("")
        internal set

    /** 是否显示重新生成弹窗 */
    var showRegenerateDialog by mutableStateOf(false)
        internal set

    /** 重新生成弹窗中的初稿大纲/要点 */
    var regenerateDraftPoints by mutableStateOf("")
        private set

    /** 重新生成弹窗中的额外规则 */
    var regenerateExtraRule by mutableStateOf("")
        private set

    /** 重新生成弹窗中的风格倾向 */
    var regenerateStyleTendency by mutableStateOf(0)
        private set

    /** 重新生成弹窗中的内容范围 */
    var regenerateContentScope by mutableStateOf(0)
        private set

    /** 重新生成弹窗中的保留版本开关 */
    var regenerateKeepVersion by mutableStateOf(false)
        private set

    /** 重新生成弹窗中的编辑标题 */
    var regenerateDraftTitle by mutableStateOf("")
        private set

    /** 重新生成弹窗：高级选项是否展开 */
    var regenerateAdvancedExpanded by mutableStateOf(false)
        private set

    /** 重新生成弹窗：写作要点/初稿大纲展开状态 */
    var regenerateKeyPointsExpanded by mutableStateOf(false)
        private set

    /** 重新生成弹窗：写作要点/初稿大纲是否共用默认(true) 或 独立定制(false) */
    var regenerateKeyPointsCoupled by mutableStateOf(true)
        private set

    /** 重新生成弹窗：写作要点输入框可见行数 */
    var regenerateKeyPointsVisualLines by mutableStateOf(3)

    /** 是否正在重新生成 */
    var isRegenerating by mutableStateOf(false)
        internal set

    /** 是否正在从大纲中提炼要点 */
    var isExtractingPoints by mutableStateOf(false)
        internal set

    /** 大纲提炼结果事件 */
    var extractedPointsEvent by mutableStateOf<ExtractPointsEvent?>(null)
        internal set

    /** 重新生成弹窗：提炼类型 */
    var regenerateExtractType by mutableStateOf(0)
        private set

    /** 是否显示提炼要点弹窗 */
    var showExtractPointsDialog by mutableStateOf(false)
        internal set

    /** 提炼要点弹窗当前的提炼类型 */
    var extractPointsDialogType by mutableStateOf(0)
        private set

    /** 提炼要点弹窗当前编辑的文本 */
    var extractPointsDialogText by mutableStateOf("")
        internal set

    /** 提炼要点弹窗是否已有要点 */
    var extractPointsDialogHasPoints by mutableStateOf(false)
        internal set

    /** 提炼要点弹窗是否已编辑 */
    var extractPointsDialogDirty by mutableStateOf(false)
        internal set

    /** 提炼要点弹窗中要点的提炼时间 */
    var extractPointsDialogExtractedAt by mutableStateOf(0L)
        internal set

    /** 待用于自由写作的要点 */
    var pendingFreeWritingPoints by mutableStateOf<String?>(null)
        private set

    /** 是否显示诊断弹窗 */
    var showDiagnoseDialog by mutableStateOf(false)
        internal set

    /** 是否正在诊断文章 */
    var isDiagnosing by mutableStateOf(false)
        internal set

    /** 最近一次诊断报告 */
    var diagnoseReport by mutableStateOf<DiagnoseResponse?>(null)
        internal set

    /** 最近一次诊断完成时间 */
    var diagnoseReportTime by mutableStateOf(0L)
        internal set

    /** 是否显示诊断报告弹窗 */
    var showDiagnoseReport by mutableStateOf(false)
        internal set

    /** 诊断建议的定位信息 */
    internal var diagnoseAdviceLocate by mutableStateOf<DiagnoseAdviceLocate?>(null)
        /**
         * Written only through applyDiagnoseAdviceLocate and clearDiagnoseAdviceLocate. While it
         * is non-null, canSwitchDetailBodyFontSize is false.
         */
        private set

    /** 诊断建议导航列表 */
    internal var diagnoseAdviceNav by mutableStateOf<List<DiagnoseAdviceNavItem>>(emptyList())
        private set

    /** 建议导航当前定位索引 */
    internal var diagnoseAdviceNavIndex by mutableStateOf(0)
        /**
         * Starts at 0, but clearDiagnoseAdviceLocate sets it to -1, and so does a locate whose
         * advice is not in the list. showAdjacentDiagnoseAdvice steps from its value, so from -1 a
         * step of +1 begins at index 0.
         */
        private set

    /** 诊断报告中要聚焦并高亮的建议文本 */
    var diagnoseReportFocusAdvice by mutableStateOf<String?>(null)
        internal set

    /** 重新生成弹窗：是否显示范文选择器 */
    var showRegenerateEssayPicker by mutableStateOf(false)
        private set

    /** 重新生成弹窗：已选中的范文 ID 列表 */
    var regenerateSelectedEssayIds by mutableStateOf<List<String>>(emptyList())
        private set

    /** 重新生成弹窗：已选中的范文标题列表 */
    var regenerateSelectedEssayTitles by mutableStateOf<List<String>>(emptyList())
        private set

    /** 重新生成弹窗：是否选择"不使用范文" */
    var regenerateNoReference by mutableStateOf(false)
        private set

    /** 重新生成弹窗：选中的档案ID */
    var regenerateSelectedProfileId by mutableStateOf<String?>("me")
        /**
         * Defaults to "me". showRegenerate overwrites it before the dialog appears, with the
         * article's profileId or with null when no reference is used.
         */
        private set

    /** 重新生成弹窗：选中的素材ID列表 */
    val regenerateSelectedMaterialIds = mutableStateListOf<String>()

    /** 重新生成弹窗：素材列表 */
    var regenerateMaterials by mutableStateOf<List<Material>>(emptyList())
        private set

    /** 素材使用方式 */
    var regenerateMaterialUsageMode by mutableStateOf(0)
        private set

    /** 是否显示段落重新生成弹窗 */
    var showParagraphRegenerateDialog by mutableStateOf(false)
        private set

    /** 正在重新生成的段落文本 */
    var paragraphRegenerateContent by mutableStateOf("")
        private set

    /** 完整文章段落列表 */
    var paragraphRegenerateAllTexts by mutableStateOf<List<String>>(emptyList())
        private set

    /** 当前正在重新生成的段落索引 */
    var paragraphRegenerateCurrentIndex by mutableStateOf(0)
        private set

    /** 段落重新生成弹窗中的风格倾向 */
    var paragraphRegenerateStyleTendency by mutableStateOf(0)
        private set

    /** 段落重新生成弹窗中的额外规则 */
    var paragraphRegenerateExtraRule by mutableStateOf("")
        private set

    /** 段落重新生成弹窗中的重写范围 */
    var paragraphRegenerateMode by mutableStateOf("本段")
        /**
         * showParagraphRegenerate sets "normal" and showInsertParagraph sets "insert", so this
         * initial value only lasts until the first of those dialogs opens.
         */
        private set

    /** 是否正在重新生成段落 */
    var isParagraphRegenerating by mutableStateOf(false)
        private set

    /** 是否为新增段落模式（false=修改已有段落，true=插入新段落） */
    var isInsertParagraphMode by mutableStateOf(false)
        private set

    /** 插入段落时的焦点段落索引 */
    var insertFocusParagraphIndex by mutableStateOf(-1)
        /**
         * -1 means no paragraph is focused. exitInsertParagraphMode puts it back to -1, and both
         * entry points store the index passed in.
         */
        private set

    /** 插入新段落时的位置索引 */
    var insertParagraphPosition by mutableStateOf(0)
        private set

    /** 插入新段落时的参照文本 */
    var insertParagraphReferenceText by mutableStateOf("")
        private set

    /** 文章绑定的素材列表 */
    var articleMaterials by mutableStateOf<List<Material>>(emptyList())
        internal set

    /** 文章的素材 ID 列表 */
    var articleMaterialIds by mutableStateOf<List<String>>(emptyList())
        internal set

    /** 重新生成弹窗：素材下拉是否展开 */
    var regenMaterialDropdownExpanded by mutableStateOf(false)
        private set

    fun updateRegenMaterialDropdownExpanded(expanded: Boolean) {
        regenMaterialDropdownExpanded = expanded
    }

    /** 段落编辑提示是否显示 */
    var showParagraphHint by mutableStateOf(false)
        private set

    /** 手势提示是否显示 */
    var showGestureHint by mutableStateOf(false)
        private set

    /** 是否有待定位的段落 */
    var hasPendingParagraph by mutableStateOf(false)
        private set

    /** 详情页字号切换时的锚点提供者（由外部注入）。 */
    var detailFontAnchorProvider: (() -> DetailFontAnchor)? = null

    /** 当前待定段落操作类型 */
    var pendingOpType by mutableStateOf(0)
        private set

    /** 待定操作的段落原文 */
    var pendingOldContent by mutableStateOf("")
        private set

    /** 待定操作的段落索引 */
    var pendingParagraphIndex by mutableStateOf<Int?>(null)
        private set

    /** INSERT：用于在结果正文中定位新插入段的锚点串 */
    var pendingInsertAnchor by mutableStateOf("")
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
    var pendingNewContent by mutableStateOf("")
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
    var paragraphToDelete by mutableStateOf("")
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
    var paragraphHistoryRestoreContent by mutableStateOf(""); internal set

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
    var editParagraphValue by mutableStateOf(TextFieldValue("")); internal set

    /** 编辑器左侧边距被单击的通知事件 */
    var editorLeftMarginTap by mutableStateOf<EditorLeftMarginTap?>(null)
        private set

    /** 编辑器左侧边距单击事件分发：seq 单调递增保证连续单击每次都有效。 */
    fun notifyEditorLeftMarginTap(relativeY: Float) {
        // A new EditorLeftMarginTap is built on every call, with seq one higher than the last or 1
        // for the first tap. Two taps at the same relativeY therefore still produce two different
        // values; three taps yield seq 1, 2 and 3.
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
    var editingBaseContent by mutableStateOf(""); internal set

    /** 保存段落高亮文本 */
    internal var savedParagraphHighlightText by mutableStateOf("")

    /**
     * Paragraph index that locateSavedParagraphIndices prefers when the saved text starts there.
     * Null lets it pick the first paragraph where the text starts.
     */
    internal var savedParagraphHighlightIndex by mutableStateOf<Int?>(null)

    /**
     * 保存段落高亮索引集合：候选段落文本可能在正文中多处出现，用
     * locateSavedParagraphIndices 收集全部命中索引一并高亮。
     *
     * derivedStateOf：仅在依赖的 state 变化时重新计算。
     */
    private val savedParagraphHighlightIndicesState = derivedStateOf {
        // Reads article, savedParagraphHighlightText and savedParagraphHighlightIndex inside the
        // block, so a change to any of the three makes the set recompute on its next read. A blank
        // saved text yields an empty set.
        locateSavedParagraphIndices(
            content = article?.content.orEmpty(),
            editedText = savedParagraphHighlightText,
            preferredIndex = savedParagraphHighlightIndex,
        )
    }

    /**
     * Exposes the derived value as a plain Set. clearSavedParagraphHighlight empties it by
     * clearing the saved text.
     */
    val savedParagraphHighlightIndices: Set<Int>
        get() = savedParagraphHighlightIndicesState.value

    /** 编辑时的原始正文 */
    var editingParagraphOriginal by mutableStateOf(""); internal set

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
    var textGenerateParagraphText by mutableStateOf("")
        private set

    /**
     * Cursor offset inside textGenerateParagraphText for insert mode. openInsertTextDialog clamps
     * it to 0..length, and submitInsertText sends it as the offset.
     */
    var textGenerateCursorOffset by mutableStateOf(0)
        private set

    /** 编辑框的选区快照（开始 / 结束 offset）。无选区时 start==end 即光标位置。 */
    var textGenerateSelectionStart by mutableStateOf(0)
        private set

    /**
     * Exclusive end of the selection inside textGenerateParagraphText. openRegenerateTextDialog
     * clamps it to at least the start, and exitAfterTextGenerateSubmit turns start 3 and end 7
     * into the inclusive range 3..6.
     */
    var textGenerateSelectionEnd by mutableStateOf(0)
        private set

    /** 正文生成的额外约束 */
    var textGenerateExtraRule by mutableStateOf("")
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
    var detailBodyFontSize by mutableStateOf(SettingsManager.detailFontSize)
        private set

    /**
     * setDetailBodyFontSize does nothing unless all five checks pass: no edit box, no pending
     * paragraph, no insert mode, no foreground wait and no located diagnose advice.
     */
    val canSwitchDetailBodyFontSize: Boolean get() = !isParagraphEditActive && !hasPendingParagraph && !isInsertParagraphMode && !isAwaitingParagraphResult && diagnoseAdviceLocate == null

    /** 待消费的字号切换锚点 */
    var pendingDetailFontAnchor by mutableStateOf<DetailFontAnchor?>(null)
        private set

    /** 段落写入动画阶段 */
    var paragraphAnimPhase by mutableStateOf<ParagraphAnimPhase?>(null); internal set

    /**
     * Only the two running phases count as animating; Idle, ConfirmDone and null do not.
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

    var viewingEssay by mutableStateOf<SampleEssay?>(null)
        internal set

    var isFetchingEssayDetail by mutableStateOf(false)
        internal set

    // 查看素材原文
    var showViewMaterialDialog by mutableStateOf(false)
        private set

    var viewingMaterial by mutableStateOf<Material?>(null)
        private set

    var isFetchingMaterialDetail by mutableStateOf(false)
        private set

    // 导入新素材
    var showImportMaterialDialog by mutableStateOf(false)
        internal set

    var isImportingMaterial by mutableStateOf(false)
        internal set

    var importMaterialError by mutableStateOf<String?>(null)
        internal set

    var errorMessage by mutableStateOf<String?>(null)
        internal set

    // 单次性 Toast 消息
    var toastMessage by mutableStateOf<String?>(null)
        internal set

    // ─── 版本切换状态 ─────────────────────────────────────────────────────────
    /** 所有版本列表 */
    var versionList by mutableStateOf<List<ArticleVersionResponse>>(emptyList())
        internal set

    /** 当前选中的版本 ID（即 articleId） */
    var selectedVersionId by mutableStateOf(0)
        internal set

    /** 版本列表拉取状态 */
    var isLoadingVersions by mutableStateOf(false)
        internal set

    /** 版本切换中状态 */
    var isSwitchingVersion by mutableStateOf(false)
        internal set

    /** 版本数据就绪标记 */
    var versionDataReady by mutableStateOf(false)
        internal set

    /** 版本列表是否已发起网络拉取，用于去重 */
    private val versionsFetchDispatched = AtomicBoolean(false)

    /** 返回上一页的触发计数 */
    var navigateBackTrigger by mutableStateOf(0)
        internal set

    // ─── 重生稿件对话框状态 ─────────────────────────────────────────────────
    /** 标记用户是否通过展开/收起按钮手动调整过要点高度 */
    private var regenerateKeyPointsManuallyAdjusted = false

    // 单段落状态
    private var pendingTextOffset: Int? = null

    /**
     * Start and end of the op type 4 selection parsed from the server offset. retryTextGenerate
     * needs both to be non-null to reopen the regenerate-text dialog; pendingTextOffset plays the
     * same role for op type 3.
     */
    private var pendingTextRangeStart: Int? = null

    private var pendingTextRangeEnd: Int? = null

    /**
     * Hash copied from the server's oldContentHash, and only when that hash is non-blank. The
     * three dialog openers compare it with the hash of the text being opened to decide whether to
     * refill the last rule and tendency.
     */
    private var lastParagraphHash: String = ""

    private var lastParagraphExtraRule: String = ""

    /**
     * Null means no tendency is remembered. The openers then fall back to the article's
     * styleTendency, or to 1 when there is no article.
     */
    private var lastParagraphStyleTendency: Int? = null

    /** 已放弃的段落写入失败 */
    private var abandonedFailure: ParagraphFailureInfo? = null

    /** 解析风格档案名称：文章自带名称为空时，依次从风格档案和最近生成的文章中查找 */
    internal fun resolveProfileName(article: GeneratedArticle?, articleId: String): String {
        // A null article yields "" at once. Otherwise a non-blank stored name wins; a blank one is
        // looked up as the style profile's name, then as the profileName of the recent article
        // with the same id, and becomes "" when both lookups miss.
        if (article == null) return ""
        return article.profileName.ifBlank {
            AppRepository.getStyleProfileById(article.profileId)?.name
                ?: AppRepository.getRecentGeneratedArticles().firstOrNull { it.id == articleId }?.profileName
                ?: ""
        }
    }

    // ─── 页面初始化（通过路由参数接收文章信息） ─────────────────────────
    fun init(articleId: String) {
        // A failure to cancel the notification is swallowed so the rest of init still runs.
        try {
            NotificationHelper.cancelArticleReadyNotification(articleId)
        } catch (e: Exception) {
        }
        // 进入页面时清理插入段落的临时状态
        endAwaitingParagraphResult()
        // 清理版本切换残留状态
        versionDataReady = false
        // Clearing this flag lets the next fetchVersions call send a network request again,
        // because that method returns early once the flag is set.
        versionsFetchDispatched.set(false)
        articleMaterials = emptyList()
        articleMaterialIds = emptyList()
        paragraphFailure = null
        abandonedFailure = null

        // The cache read is synchronous, so a cached article is shown before the network load
        // launched below finishes. A miss leaves article null and skips the version and material
        // restore.
        val entity = AppRepository.getGeneratedArticleById(articleId)
        article = entity
        profileName = resolveProfileName(entity, articleId)
        if (entity != null) {
            isDetailLoaded = true
            // A non-numeric id becomes 0, which matches a later switchToVersion target only when
            // that target is also 0.
            selectedVersionId = entity.id.toIntOrNull() ?: 0
            // 优先从 AppRepository 版本缓存填充 versionList
            if (entity.generateArticleStyleId > 0) {
                // Versions are cached per generateArticleStyleId. An article whose style id is 0
                // or less keeps whatever versionList already holds, with versionDataReady false.
                val cachedVersions = AppRepository.getCachedArticleVersions(entity.generateArticleStyleId)
                if (cachedVersions.isNotEmpty()) {
                    versionList = cachedVersions
                    versionDataReady = true
                }
            }
            // 优先从 MaterialRepository 缓存恢复 articleMaterials
            val cachedMaterials = articleId.toIntOrNull()?.let { MaterialRepository.getCachedMaterialsByArticleId(it) }
            // A null result means nothing is cached for this id, so the material lists cleared
            // above stay empty here.
            if (cachedMaterials != null) {
                articleMaterials = cachedMaterials
                articleMaterialIds = cachedMaterials.map { it.id }
            }
        }

        // The spinner is raised only for an uncached detail; a cached one is refreshed without it.
        if (!AppRepository.isArticleDetailCached(articleId)) isLoading = true
        hasLoadError = false

        // 尝试异步从服务器拉取最新文章数据
        viewModelScope.launch { loadArticleDetail(articleId) }

        // 初始化气泡提示
        initHintState()
    }

    /** 从后端异步拉取当前文章关联的素材 */
    private fun fetchArticleMaterials(articleId: String) {
        // A non-numeric id returns without touching the material lists. The launched call passes
        // the Int id, so it resolves to the Int overload rather than back to this String method.
        val idInt = articleId.toIntOrNull() ?: return
        // 优先从缓存填充
        val cached = MaterialRepository.getCachedMaterialsByArticleId(idInt)
        if (cached != null) {
            articleMaterials = cached
            articleMaterialIds = cached.map { it.id }
        }
        // 异步网络拉取
        viewModelScope.launch { fetchArticleMaterials(idInt) }
    }

    /** 获取当前文章所有版本列表，使用 AppRepository 缓存优先 */
    private fun fetchVersions(styleId: Int) {
        // Style ids of 0 or less skip both the cache read and the request.
        if (styleId <= 0) return
        // 优先从 AppRepository 缓存填充版本列表（键为 styleId）
        val cachedVersions = AppRepository.getCachedArticleVersions(styleId)
        if (cachedVersions.isNotEmpty()) {
            versionList = cachedVersions
            // 缓存命中时标记数据就绪
            versionDataReady = true
        }
        // 去重：已发起过拉取时不再重复请求
        if (versionsFetchDispatched.getAndSet(true)) return
        // The getAndSet above lets only the first call after the flag was reset (by init or
        // refresh) reach this request. Later calls still refresh the list from the cache but
        // return before this line.
        isLoadingVersions = true
        // fetchVersionsRemote is the import alias of the package-level fetchVersions, so this call
        // does not recurse into this private method.
        viewModelScope.launch { fetchVersionsRemote(styleId) }
    }

    /**
     * 切换到指定版本：优先从 AppRepository 缓存读取，
     * 并在后台拉取最新数据。
     */
    fun switchToVersion(versionId: Int) {
        // A switch already in progress, or a tap on the current version, is ignored.
        if (isSwitchingVersion) return
        if (selectedVersionId == versionId) return // 同一版本

        // 如果插入段落模式正在运行，取消该流程并退出 insert 模式
        if (isInsertParagraphMode) {
            // Insert mode and the foreground wait are ended first, so neither keeps pointing at
            // paragraphs of the version being left.
            exitInsertParagraphMode()
        }
        endAwaitingParagraphResult()

        // selectedVersionId changes before any data arrives. On a cache miss the previous article
        // stays in place, and loadVersionDetail receives null as cachedArticle.
        selectedVersionId = versionId
        isSwitchingVersion = true
        hasLoadError = false

        // 优先从 AppRepository 缓存读取
        val cachedArticle = AppRepository.getGeneratedArticleById(versionId.toString())
        // Pending paragraph state is reset only on a cache hit, when the new article is actually
        // placed in article. A blank resolved name keeps the old profileName.
        if (cachedArticle != null) {
            article = cachedArticle
            val name = resolveProfileName(cachedArticle, versionId.toString())
            if (name.isNotBlank()) profileName = name
            isDetailLoaded = true
            resetPendingParagraphState()
        }
        // 从 MaterialRepository 缓存更新素材状态
        val cachedMaterials = MaterialRepository.getCachedMaterialsByArticleId(versionId)
        // Unlike the article, materials are replaced even on a cache miss, in which case they
        // become an empty list.
        articleMaterials = cachedMaterials ?: emptyList()
        articleMaterialIds = articleMaterials.map { it.id }
        // 后台从服务器拉取最新数据
        viewModelScope.launch { loadVersionDetail(versionId, cachedArticle) }
    }

    /** 切换版本时重置段落相关的 pending 状态 */
    internal fun resetPendingParagraphState() {
        // Clears every pending, diff and failure field, including the remembered hash, rule and
        // tendency, so the next dialog falls back to article defaults. pendingOpType returns to 1
        // and pendingResolved to false, whereas finishParagraphAnimation sets it to true.
        hasPendingParagraph = false
        pendingResolved = false
        pendingOpType = 1
        pendingInsertAnchor = ""
        pendingTextOffset = null
        pendingTextRangeStart = null
        pendingTextRangeEnd = null
        pendingNewFragmentRange = null
        pendingOldSelectionRange = null
        pendingOldContent = ""
        pendingNewContent = ""
        pendingDiffBaseline = null
        paragraphAnimPhase = ParagraphAnimPhase.Idle
        lastParagraphHash = ""
        lastParagraphExtraRule = ""
        lastParagraphStyleTendency = null
        paragraphFailure = null
        abandonedFailure = null
    }

    // ─── 稿件刷新 ────────────────────────────────────────────────────────────
    fun refresh() {
        // Without a loaded article nothing refreshes. Resetting versionsFetchDispatched lets the
        // version list be requested again.
        val current = article ?: return
        isRefreshing = true
        hasLoadError = false
        // 标记版本列表需要重新拉取（数据过期）
        versionsFetchDispatched.set(false)

        viewModelScope.launch {
            refreshArticle(current)
        }
    }

    // ─── 重生稿件对话框控制 ─────────────────────────────────────────────────
    fun showRegenerate() {
        // Every dialog field is refilled from the current article, falling back to SettingsManager
        // defaults when the article or the value is null. Edits left from an earlier opening are
        // therefore discarded.
        val art = article
        regenerateDraftPoints = art?.draftContent ?: ""
        regenerateExtraRule = art?.extraRule ?: ""
        regenerateStyleTendency = art?.styleTendency ?: SettingsManager.defaultStyleTendency
        regenerateContentScope = art?.generateContentScope ?: SettingsManager.defaultGenerationLength
        // 保留旧版本：文章记录优先，其次是按文章保存的设置，最后是默认设置
        regenerateKeepVersion = art?.lastKeepVersion?.takeIf { it >= 0 }?.let { it == 1 }
            ?: SettingsManager.getArticleKeepVersion(art?.id ?: "")?.let { it == 1 }
            ?: (SettingsManager.defaultKeepOldVersion == 1)
        // done=-1 时自动填入上次输入的稿件标题
        regenerateDraftTitle = if (art?.done == -1) art?.draftTitle ?: "" else ""
        // 初始化素材选择（从当前文章已关联的素材，按加载时的顺序填入）
        regenerateSelectedMaterialIds.clear()
        // The selected ids are copied in the order of articleMaterialIds, replacing any earlier
        // selection in the shared state list.
        regenerateSelectedMaterialIds.addAll(articleMaterialIds)
        // 设置已选素材的标签展示数据
        regenerateMaterials = articleMaterials
        // 初始化素材使用方式：仅在有素材时读取
        if (articleMaterialIds.isNotEmpty()) {
            // With no bound materials the usage mode keeps its previous value.
            // consumeRegenerateMaterialPickerResult resets it to 0 when the picker returns no ids.
            regenerateMaterialUsageMode = art?.materialUsageMode ?: 0
        }
        // 不参考开关：从文章的参考信息解析初始状态
        val articleRefIds = art?.referenceArticleIds?.filter { id -> id.isNotBlank() } ?: emptyList()
        // Blank ids are dropped first, so a free article, or one whose ids are all blank, counts
        // as no reference. For example, ids ["", " "] give an empty list and noReference true.
        regenerateNoReference = art?.isFree == 1 || articleRefIds.isEmpty()
        // 初始化参考文章，不参考时为空
        regenerateSelectedEssayIds = if (regenerateNoReference) emptyList() else articleRefIds
        regenerateSelectedEssayTitles = if (!regenerateNoReference) (art?.referenceTitles ?: emptyList()) else emptyList()
        // 不参考时清空风格档案选择
        regenerateSelectedProfileId = if (regenerateNoReference) null else art?.profileId
        showRegenerateEssayPicker = false
        // 重置要点提取区域和高级设置状态
        initRegenerateSystemProfile()
        // The panels start collapsed and uncoupled with one visual line, which
        // updateRegenerateAdvancedExpanded treats as idle. The field default of coupled=true is
        // therefore overwritten on every opening.
        regenerateAdvancedExpanded = false
        regenerateKeyPointsExpanded = false
        regenerateKeyPointsCoupled = false
        regenerateKeyPointsManuallyAdjusted = false
        regenerateKeyPointsVisualLines = 1
        extractedPointsEvent = null
        regenerateExtractType = 0
        showRegenerateDialog = true
    }

    /**
     * Closing resets the same panel fields as opening, but keeps the entered points, rule and
     * selections.
     */
    fun dismissRegenerateDialog() {
        showRegenerateDialog = false
        // 恢复高级设置面板和要点区域状态
        regenerateAdvancedExpanded = false
        regenerateKeyPointsExpanded = false
        regenerateKeyPointsCoupled = false
        regenerateKeyPointsManuallyAdjusted = false
        regenerateKeyPointsVisualLines = 1
        extractedPointsEvent = null
    }

    fun updateRegenerateDraftPoints(value: String) {
        // Values longer than 1000 characters are rejected whole rather than cut, so the field
        // keeps its previous text.
        if (value.length <= 1000) regenerateDraftPoints = value
    }

    fun updateRegenerateExtractType(value: Int) { regenerateExtractType = value }

    /** 展开/收起高级设置：行数 ≤7 时要点联动跟随 */
    fun updateRegenerateAdvancedExpanded(expanded: Boolean) {
        // Above 7 visual lines the advanced panel no longer drives the points panel. Otherwise, if
        // the user adjusted the points and they are still open or coupled, the link stays off;
        // once they are back to idle, the manual flag is dropped and coupled follows expanded.
        // Example: with 3 lines and no manual adjustment, expanding sets coupled true.
        regenerateAdvancedExpanded = expanded
        if (regenerateKeyPointsVisualLines > 7) return
        val keyPointsIdle = !regenerateKeyPointsExpanded && !regenerateKeyPointsCoupled
        // 用户手动调整过要点且要点仍处于展开状态时，不再联动
        if (regenerateKeyPointsManuallyAdjusted && !keyPointsIdle) return
        // 要点已回到收起状态，手动调整标记失效
        if (regenerateKeyPointsManuallyAdjusted) regenerateKeyPointsManuallyAdjusted = false
        regenerateKeyPointsCoupled = expanded
    }

    /** 展开/收起要点面板：处于联动状态时解除联动并收起要点，否则切换要点展开状态 */
    fun toggleRegenerateKeyPointsExpanded() {
        // Marks a manual adjustment so updateRegenerateAdvancedExpanded stops linking the panels.
        // A press while coupled collapses instead of toggling, so one press from the coupled state
        // leads to idle.
        regenerateKeyPointsManuallyAdjusted = true
        if (regenerateKeyPointsCoupled) {
            regenerateKeyPointsCoupled = false
            regenerateKeyPointsExpanded = false
        } else {
            regenerateKeyPointsExpanded = !regenerateKeyPointsExpanded
        }
    }

    /** 打开素材选择器前传入当前已选素材 */
    fun openRegenerateMaterialPicker() {
        // 将当前选中素材ID传递给 MaterialPickerState
        MaterialPickerState.setPendingIncomingIds(regenerateSelectedMaterialIds.toList())
    }


    /**
     * Suspend variant run by the public deleteParagraph(content, index). It sends the paragraph
     * text and index to the repository and reports the outcome through toastMessage or
     * errorMessage.
     */
    suspend fun deleteParagraph(article: GeneratedArticle, content: String, paragraphIndex: Int?) {
        try {
            val startTime = System.currentTimeMillis()
            val result = AppRepository.deleteParagraph(
                article.id,
                content,
                paragraphIndex
            )
            // Keep the loading state visible for at least 300 ms
            val elapsed = System.currentTimeMillis() - startTime
            // A call that returns after 120 ms waits a further 180 ms; one that takes 400 ms is
            // not delayed.
            if (elapsed < 300L) delay(300L - elapsed)

            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "deleteParagraph: 成功, paragraphIndex=$paragraphIndex")
                    // The article is reloaded from the cache after success; if the cache no longer
                    // holds it, the article passed in is kept.
                    val latestArticle = AppRepository.getGeneratedArticleById(article.id) ?: article
                    this.article = latestArticle
                    toastMessage = result.data.message.ifBlank { "段落已删除" }
                    // Unchanged content after a successful delete means the local copy did not
                    // lose the paragraph, and this toast replaces the success message set just
                    // above.
                    if (latestArticle.content == article.content) {
                        Log.w("ArticleDetailVM", "deleteParagraph: 本地未定位到待删段落, paragraphIndex=$paragraphIndex")
                        toastMessage = "删除提示：本地未定位到该段落，正文可能未更新"
                    }
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "deleteParagraph: ClientError ${result.message}")
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "deleteParagraph: ServerError ${result.message}")
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
        } catch (e: CancellationException) {
             // kotlinx.coroutines cancellation uses this same exception type, so rethrowing keeps
             // cancellation working instead of reporting it through errorMessage below.
             throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "deleteParagraph: exception", e)
            errorMessage = e.message ?: "网络异常，请检查连接"
        } finally {
            // Runs on every exit, including cancellation, so the deleting flag cannot stay set.
            isDeletingParagraph = false
        }
    }

    /**
     * Uses the same 300 ms padding and error handling as the suspend deleteParagraph. On success
     * the discard animation starts, and the caller's finally clears isDiscardingParagraph as well.
     */
    suspend fun discardParagraph(article: GeneratedArticle) {
        try {
            val startTime = System.currentTimeMillis()
            val result = AppRepository.submitParagraphDiscard(article.id)
            // Keep the loading state visible for at least 300 ms
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed < 300L) delay(300L - elapsed)

            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "discardParagraph: 成功, message=${result.data}")
                    toastMessage = result.data.ifBlank { "已放弃新内容" }
                    startParagraphAnimation(ParagraphAnimPhase.Discarding)
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "discardParagraph: ClientError ${result.message}")
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "discardParagraph: ServerError ${result.message}")
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
        } catch (e: CancellationException) {
             throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "discardParagraph: exception", e)
            errorMessage = e.message ?: "网络异常，请检查连接"
        } finally {
            isDiscardingParagraph = false
        }
    }


        // ─── 重新生成文章 ───
        internal var regenerateSystemProfileId = 0
        /**
         * System profile and article ids used by the regenerate flow. initRegenerateSystemProfile
         * fills them from the cache and then from the network; they stay 0 while neither has
         * answered.
         */
        internal var regenerateSystemArticleId = 0


        fun clearError() { errorMessage = null }
        fun clearToast() { toastMessage = null }

        /** 从 MaterialPickerState 消费重新生成材料选择结果 */
        fun consumeRegenerateMaterialPickerResult() {
            // Returns early when the picker left nothing, so reopening the dialog without picking
            // keeps the current selection. ids and titles are paired by zip, which stops at the
            // shorter list, while every id is added to the selection list.
            if (!MaterialPickerState.hasPending) return
            val (ids, titles) = MaterialPickerState.consume()
            regenerateSelectedMaterialIds.clear()
            regenerateMaterials = ids.zip(titles).map { (id, title) ->
                Material(id, article?.profileId ?: "", title)
            }
            regenerateSelectedMaterialIds.addAll(ids)
            // An empty pick also resets the usage mode, matching showRegenerate, which reads the
            // mode only when materials exist.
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

        /**
         * Applies the picker result in one step and closes the picker. The values are stored as
         * given.
         */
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
            val cached = AppRepository.getCachedSystemProfile()
            // The cached ids apply at once. The launched refresh overwrites them on success, and
            // any failure leaves what the cache set (0 when there was no cache).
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
                // A blank hash leaves the previously remembered hash, rule and tendency untouched,
                // so replies without a hash never erase them.
                lastParagraphHash = data.oldContentHash
                lastParagraphExtraRule = data.extraRule
                lastParagraphStyleTendency = data.styleTendency
            }

            // ① op_type=2 插入待确认
            val isInsertingPending = data.hasPending == 1 && data.opType == 2 && data.newContent.isNotBlank()
            // ② op_type=3,4 拼接生成片段
            val textGenerateNewContent = if (data.hasPending == 1 && (data.opType == 3 || data.opType == 4)) {
                // For op types 3 and 4 this builds the merged paragraph and the range of the
                // generated fragment in it, or null when it cannot.
                buildTextGenerateNewContent(data)
            } else {
                null
            }
            // ③ 除 op_type=2 外的待确认替换块
            val isResolving = data.hasPending == 1 && data.opType != 2 &&
                data.oldContent.isNotBlank() &&
                when {
                    // Op type 1 needs a non-blank new text, and op types 3 and 4 need a built,
                    // non-blank merge. Any other op type never counts as resolving.
                    data.opType == 1 -> data.newContent.isNotBlank()
                    textGenerateNewContent != null -> textGenerateNewContent.first.isNotBlank()
                    else -> false
                }
            // ④ done=-2 有段落文案但无待确认块: 展示失败提示
            val failureIfNoPending = if (data.hasPending == 0) {
                // A failure is derived only when nothing is pending and done is -2. An insert (op
                // type 2) fails even with a blank anchor. Other op types need old text, and any op
                // type other than 3 or 4 is reported as 1.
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

            // The insert check comes first; an op type 2 reply can never reach the resolving
            // branch, because isResolving excludes it.
            if (isInsertingPending) {
                paragraphAnimPhase = ParagraphAnimPhase.Idle
                hasPendingParagraph = true
                pendingResolved = false
                pendingOpType = 2
                // For inserts the server's oldContent is the anchor paragraph, so
                // pendingOldContent stays empty and pendingInsertAnchor holds the text that
                // insertParagraphIntoContent searches for.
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
                // Inserts never show an advice diff, so the stored advice hash for this article is
                // dropped.
                SettingsManager.setParagraphAdviceDiffHash(articleId, null)
                paragraphFailure = null
                // Marks the article's list label as dismissed, removes the ready notification and
                // launches markParagraphTaskTouched, the same three steps as in the resolving
                // branch below.
                AppRepository.dismissedParagraphLabelIds.add(articleId)
                try { NotificationHelper.cancelArticleReadyNotification(articleId) } catch (_: Exception) {}
                viewModelScope.launch { markParagraphTaskTouched(articleId) }
                Log.d("ArticleDetailVM", "applyParagraphPending: 插入待确认 anchor.len=${data.oldContent.length}, new.len=${data.newContent.length}")
            } else if (isResolving) {
                paragraphAnimPhase = ParagraphAnimPhase.Idle
                hasPendingParagraph = true
                pendingResolved = false
                pendingOpType = data.opType
                pendingInsertAnchor = ""
                pendingParagraphIndex = data.paragraphIndex
                pendingOldContent = data.oldContent
                // The advice diff is kept only for op type 1 when the hash stored at submit time
                // equals the server's oldContentHash. For example, stored "h1" with server "h1"
                // keeps oldContent as the baseline, while stored "h1" with server "h2" clears the
                // stored hash and shows no baseline.
                val storedHash = SettingsManager.getParagraphAdviceDiffHash(articleId)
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
                // Offsets are parsed once and split by op type: op type 3 stores one insertion
                // point, op type 4 stores start and end, and other op types get nulls.
                val parsedOffset = parsePendingTextOffset(data.opType, data.offset)
                pendingTextOffset = if (data.opType == 3) parsedOffset?.first else null
                pendingTextRangeStart = if (data.opType == 4) parsedOffset?.first else null
                pendingTextRangeEnd = if (data.opType == 4) parsedOffset?.second else null
                // Converts the exclusive server range into an inclusive IntRange inside the old
                // paragraph, clamped to its length. On 20 characters, "5,9" gives 5..8 and "5,30"
                // gives 5..19, while "20,25" clamps to an empty span and yields null.
                pendingOldSelectionRange = if (data.opType == 4 && parsedOffset != null) {
                    val start = parsedOffset.first.coerceIn(0, data.oldContent.length)
                    val end = parsedOffset.second.coerceIn(start, data.oldContent.length)
                    if (start < end) IntRange(start, end - 1) else null
                } else null
                paragraphFailure = null
                AppRepository.dismissedParagraphLabelIds.add(articleId)
                try { NotificationHelper.cancelArticleReadyNotification(articleId) } catch (_: Exception) {}
                viewModelScope.launch { markParagraphTaskTouched(articleId) }
                Log.d("ArticleDetailVM", "applyParagraphPending: has_pending=1, op_type=${data.opType}, done=${data.done}, old.len=${data.oldContent.length}, new.len=${pendingNewContent.length}")
            } else {
                // The server holds no pending result (e.g. a retry still running), so the local one is stale.
                hasPendingParagraph = false
                // failureIfNoPending is null unless the reply reported done -2 without a pending
                // block, so this line also clears an older failure.
                paragraphFailure = failureIfNoPending
                pendingNewFragmentRange = null
                pendingOldSelectionRange = null
                pendingParagraphIndex = null
                // Only done -2 and done 2 drop the diff baseline and the stored hash; a reply with
                // any other done value keeps them.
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

        private fun buildTextGenerateNewContent(data: ParagraphPendingResponse): Pair<String, IntRange>? {
            val oldDoc = data.oldContent
            // A blank paragraph or an empty fragment gives null, and applyParagraphPendingResponse
            // then treats the reply as not resolving.
            if (oldDoc.isBlank() || data.newContent.isEmpty()) {
                Log.w("ArticleDetailVM", "buildTextGenerate: 原文或片段为空 op_type=${data.opType}, old.len=${oldDoc.length}, new.len=${data.newContent.length}")
                return null
            }
            // An unparseable offset also gives null and is logged with the raw value.
            val offset = parsePendingTextOffset(data.opType, data.offset)
            if (offset == null) {
                Log.w("ArticleDetailVM", "buildTextGenerate: offset 解析失败 op_type=${data.opType}, offset='${data.offset}'")
                return null
            }
            // Op type 3 inserts at one point: old "abcdef", offset "2" and fragment "XY" give
            // "abXYcdef" with highlight 2..3. Op type 4 replaces a span: offset "1,4" with
            // fragment "Z" gives "aZef" with highlight 1..1.
            return when (data.opType) {
                3 -> {
                    // Offsets past the end are clamped, so an offset of 99 on a 6-character
                    // paragraph appends the fragment.
                    val idx = offset.first.coerceIn(0, oldDoc.length)
                    val marked = oldDoc.substring(0, idx) + data.newContent + oldDoc.substring(idx)
                    val hl = IntRange(idx, idx + data.newContent.length - 1)
                    marked to hl
                }
                4 -> {
                    // The end is clamped to at least the start, so the replaced span never runs
                    // backwards.
                    val startIdx = offset.first.coerceIn(0, oldDoc.length)
                    val endIdx = offset.second.coerceIn(startIdx, oldDoc.length)
                    val marked = oldDoc.substring(0, startIdx) + data.newContent + oldDoc.substring(endIdx)
                    val hl = IntRange(startIdx, startIdx + data.newContent.length - 1)
                    marked to hl
                }
                else -> null
            }
        }

        private fun parsePendingTextOffset(opType: Int, raw: String): Pair<Int, Int>? {
            // Each comma-separated part is trimmed, so " 2 , 7 " parses like "2,7".
            val nums = raw.split(',').map { it.trim() }
            return when (opType) {
                3 -> {
                    // Op type 3 accepts exactly one non-negative number and returns it twice: "3"
                    // gives (3, 3), while "3,4", "-1" or "" give null.
                    val pos = nums.singleOrNull()?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
                    pos to pos
                }
                4 -> {
                    // Op type 4 needs two non-negative numbers with the end greater than the
                    // start: "2,7" gives (2, 7), while "4,4", "7,2" or "2" give null.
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
            // A free article reports no references even if ids are stored. Non-numeric ids are
            // dropped and the rest sorted, so a difference in order alone is not a change.
            if (old.isFree == 1) return emptyList()
            return old.referenceArticleIds.mapNotNull { it.toIntOrNull() }.sorted()
        }

        /** 重新生成时选中的引用文章 ID（已排序）；选择不引用时为空 */
        internal fun selectedRegenerateReferenceIds(): List<Int> {
            // Mirrors originalReferenceIds for the dialog selection: the no-reference switch or an
            // empty selection yields an empty list.
            if (!regenerateNoReference && regenerateSelectedEssayIds.isNotEmpty()) {
                return regenerateSelectedEssayIds.mapNotNull { it.toIntOrNull() }.sorted()
            }
            return emptyList()
        }

        val regenerateReferenceChanged: Boolean
            get() {
                // With no article the references count as changed. Otherwise the sorted lists are
                // compared, so selecting ["3","1"] for an article with ["1","3"] reports false.
                val current = article ?: return true
                return originalReferenceIds(current) != selectedRegenerateReferenceIds()
            }


    companion object {
        /**
         * Log tag used by the hash-prefill logs in showParagraphRegenerate and
         * showInsertParagraph.
         */
        private const val TAG = "ArticleDetailVM"
    }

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

    /** 自由写作提交后，通知 UI 返回前等待对话框关闭的时长（毫秒） */
    internal val dialogCloseSettleMs: Long = 120L

    /**
     * The arguments are the dialog values handed in by the caller rather than read from the
     * regenerate* fields.
     */
    fun regenerate(
        content: String,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        keepVersion: Int,
        draftTitle: String
    ) {
        // No article, or a regeneration already running, makes the call a no-op.
        val currentArticle = article ?: return
        if (isRegenerating) return

        // 导入文章且无骨架：先提取骨架，不进入重新生成主链路
        val needExtract = currentArticle.isImported == 1 && currentArticle.draftContent.isNullOrBlank()
        // An imported article with no draft content is routed to point extraction instead, and
        // isRegenerating is not set in that case.
        if (needExtract) {
            extractImportArticlePoints()
            return
        }

        // The flag is raised synchronously before the launch, so a second tap in the same frame
        // hits the guard above.
        isRegenerating = true
        viewModelScope.launch {
            regenerateArticle(
                old = currentArticle,
                draftTitle = draftTitle,
                content = content,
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
        // Same guard pattern as regenerate. The launched call goes to the suspend overload that
        // takes the article.
        val currentArticle = article ?: return
        if (isExtractingPoints) return

        isExtractingPoints = true
        viewModelScope.launch {
            extractImportArticlePoints(currentArticle)
        }
    }

    /**
     * 「提取骨架」按钮入口：复用 [isExtractingPoints] 加锁，异步提取当前文章的骨架。
     */
    fun submitExtractPoints() {
        val currentArticle = article ?: return
        if (isExtractingPoints) return

        isExtractingPoints = true
        viewModelScope.launch {
            // this@ArticleDetailViewModel is passed explicitly, so the package-level
            // submitExtractPoints runs rather than this method.
            submitExtractPoints(this@ArticleDetailViewModel, currentArticle)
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
        // Blocked while an extraction runs. Text that trims to empty leaves the dialog open and
        // unchanged.
        if (isExtractingPoints) return
        val text = extractPointsDialogText.trim()
        if (text.isEmpty()) return

        extractPointsDialogDirty = false
        showExtractPointsDialog = false
        // The UI reads pendingFreeWritingPoints and then calls consumePendingFreeWritingPoints to
        // clear it.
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
            // Waits dialogCloseSettleMs (120 ms) before incrementing, so navigation starts after
            // the dialog has had time to close. Observers react to the counter changing, not to
            // its value.
            delay(dialogCloseSettleMs)
            navigateBackTrigger = navigateBackTrigger + 1
        }
    }

    /**
     * 把提取到的骨架写回文章 draftContent，并更新缓存与 regenerateDraftPoints。
     */
    internal fun applyExtractedPoints(points: String) {
        // With no article nothing is written. The updated copy goes both to article and to the
        // repository cache, so a later reload from the cache keeps the points.
        val currentArticle = article ?: return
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
        // Opening clears the diff baseline and the advice flag. retryParagraphRegenerate and
        // regenerateFromDiagnoseAdvice set them again after this call returns.
        paragraphRegenerateContent = paragraphText
        paragraphRegenerateFromRetry = fromRetry
        paragraphRegenerateTargetIndex = targetIndex
        pendingDiffBaseline = null
        paragraphRegenerateFromAdvice = false
        // An empty list is replaced by the paragraph itself so that lastIndex is at least 0;
        // coerceIn(0, -1) would throw because its maximum would be below its minimum.
        val list = allParagraphTexts.ifEmpty { listOf(paragraphText) }
        paragraphRegenerateAllTexts = list
        // Out-of-range indexes are clamped: index 7 with 3 paragraphs becomes 2, and -1 becomes 0.
        val idx = currentIndex.coerceIn(0, list.lastIndex)
        paragraphRegenerateCurrentIndex = idx
        // Puts the shared dialog into "normal" rewrite mode rather than the "insert" mode set by
        // showInsertParagraph.
        paragraphRegenerateMode = "normal"
        // 按段落哈希回填上次的额外要求 + 风格倾向；哈希未命中则清空额外要求、
        // 风格倾向沿用文章级默认。段落内容改变会让哈希变化，自然回到默认。
        val paraHash = ContentHashUtil.paragraphHash(paragraphText)
        // An empty hash never matches. On a match, the remembered rule is refilled and the
        // tendency falls back from the remembered one to the article's, then to 1. On a miss the
        // rule is cleared and only the article default or 1 applies.
        if (paraHash.isNotEmpty() && paraHash == lastParagraphHash) {
            paragraphRegenerateExtraRule = lastParagraphExtraRule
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
        // Only a pending rewrite (op type 1) in the idle phase, with no apply or discard running,
        // can be retried.
        if (!hasPendingParagraph || pendingOpType != 1 || isApplyingParagraph || isDiscardingParagraph) return
        if (paragraphAnimPhase != ParagraphAnimPhase.Idle) return

        val baseText = pendingOldContent
        val currentParas = ParagraphSplitter.texts(article?.content ?: "")
        val baseFirst = ParagraphSplitter.texts(baseText).firstOrNull() ?: ""
        // The stored index is trusted only if the current paragraph there equals the first
        // paragraph of the old text; otherwise the first equal paragraph is searched for. For
        // example, index 4 whose paragraph was edited in the meantime falls back to indexOf, which
        // may find the text at 3 or return -1.
        val preferredIndex = pendingParagraphIndex
            ?.takeIf { it in currentParas.indices && currentParas[it] == baseFirst }
        val targetIndex = preferredIndex ?: currentParas.indexOf(baseFirst)

        // 重新打开弹窗会清空差异基准，先保存，打开后再恢复
        val baseline = pendingDiffBaseline

        // A located paragraph opens with the full article as context. When it is not found, the
        // old text becomes the only paragraph and targetIndex is null, so no index is sent.
        if (targetIndex >= 0) {
            showParagraphRegenerate(
                paragraphText = baseText,
                allParagraphTexts = currentParas,
                currentIndex = targetIndex,
                fromRetry = true,
                targetIndex = targetIndex
            )
        } else {
            showParagraphRegenerate(
                paragraphText = baseText,
                allParagraphTexts = listOf(baseText),
                currentIndex = 0,
                fromRetry = true,
                targetIndex = null
            )
        }
        // Restores the baseline saved before showParagraphRegenerate cleared it. A non-null
        // baseline marks the retry as advice-driven, which submitParagraphRegenerate turns into a
        // stored diff hash.
        pendingDiffBaseline = baseline
        paragraphRegenerateFromAdvice = baseline != null
    }

    /**
     * 进入插入段落模式并记录聚焦的参考段落下标。
     *
     * 已有待处理段落时不进入，返回 `false`；否则返回 `true`。
     */
    fun enterInsertParagraphMode(focusParagraphIndex: Int): Boolean {
        // Refuses while a pending paragraph exists and returns false, without changing anything.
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
        // Leaving insert mode always succeeds. Entering follows the same pending check as
        // enterInsertParagraphMode but returns no result.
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
        // Position 0 inserts before the first paragraph; a positive position n inserts after
        // paragraph n-1, which is also the default anchorIndex.
        insertParagraphPosition = position
        insertParagraphOldContent = anchorText
        // An anchor that trims to empty sends no index, whatever anchorIndex was passed.
        insertParagraphAnchorIndex = if (ParagraphSplitter.trimParagraph(anchorText).isEmpty()) null else anchorIndex
        insertParagraphFromRetry = fromRetry
        // position 0 引用文章首段；其余为锚点自身
        val referenceText = if (position == 0) {
            // At position 0 there is no anchor, so the article's first paragraph (or "" for an
            // empty article) is shown as the reference instead.
            ParagraphSplitter.texts(article?.content ?: "").firstOrNull() ?: ""
        } else {
            anchorText
        }
        insertParagraphReferenceText = referenceText
        // Switches the shared paragraph dialog into insert mode with no paragraph text. The
        // context list falls back to the reference text when empty.
        paragraphRegenerateMode = "insert"
        paragraphRegenerateContent = ""
        // 复用段落重写弹窗需要的上下文字段；插入点由 insertParagraphPosition 决定
        paragraphRegenerateAllTexts = allParagraphTexts.ifEmpty { listOf(insertParagraphReferenceText) }
        // 插入段落同样按「锚点哈希」回填上次额外要求 + 风格倾向
        val anchorHash = ContentHashUtil.insertAnchorHash(anchorText)
        // Uses the insert-anchor hash rather than the paragraph hash, so remembered settings
        // return only for the same anchor. The fallback chain matches showParagraphRegenerate.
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
        // Only a pending insert (op type 2) in the idle phase, with no apply or discard running,
        // can be retried.
        if (!hasPendingParagraph || pendingOpType != 2) return
        if (isApplyingParagraph || isDiscardingParagraph) return
        if (paragraphAnimPhase != ParagraphAnimPhase.Idle) return

        val anchor = pendingInsertAnchor
        val currentParas = ParagraphSplitter.texts(article?.content ?: "")
        val anchorTrimmed = ParagraphSplitter.trimParagraph(anchor)
        val anchorPreferredIndex = pendingParagraphIndex
            ?.takeIf { it in currentParas.indices && currentParas[it] == anchorTrimmed }
        // A blank anchor maps to the article start with no index. Otherwise the stored index is
        // used when the paragraph there still equals the anchor, then indexOf; an anchor that is
        // not found gives null.
        val anchorIndex = if (anchorTrimmed.isEmpty()) {
            null
        } else {
            anchorPreferredIndex ?: currentParas.indexOf(anchorTrimmed).takeIf { it >= 0 }
        }
        // Position is the anchor index plus one, so an anchor found at 2 gives 3. An anchor that
        // is not found gives position 1, while anchorIndex stays null.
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
        // Needs a current failure, one that was not abandoned before, and a loaded article.
        val failure = paragraphFailure ?: return
        // 已经放弃过的失败不再重复触发
        if (failure == abandonedFailure) return
        val articleId = article?.id ?: return

        // Recorded before the launch, so a repeat call while the request runs is also ignored.
        // init and resetPendingParagraphState clear it.
        abandonedFailure = failure
        viewModelScope.launch {
            abandonFailedParagraphSilently(articleId)
        }
    }

    fun submitInsertParagraph(requirement: String, styleTendency: Int) {
        // No article, or a paragraph request in flight, makes this a no-op. The flag is raised
        // before launching and reset in finally.
        val article = article ?: return
        if (isParagraphRegenerating) return
        isParagraphRegenerating = true
        viewModelScope.launch {
            try {
                val startTime = System.currentTimeMillis()
                PermissionRequester.requestNotificationPermission()

                // Unsaved edit-box changes are saved first. If that fails,
                // savePendingEditBeforeSubmit has already set errorMessage, the insert is not
                // sent, and the finally still clears the flag.
                val saved = savePendingEditBeforeSubmit(article)
                if (!saved) return@launch

                // Read once per submission: 1 keeps the user on this screen to wait for the
                // result, and any other value navigates back on success.
                val stayOnDetail = SettingsManager.paragraphTaskStayInDetail == 1
                val result =
                    AppRepository.submitInsertParagraph(
                        articleId = article.id,
                        oldContent = insertParagraphOldContent ?: "",
                        paragraphIndex = insertParagraphAnchorIndex,
                        extraRule = requirement.trim(),
                        styleTendency = styleTendency,
                        isRetry = insertParagraphFromRetry,
                        suppressListTop = stayOnDetail,
                    )
                Log.d("ArticleDetailVM", "submitInsertParagraph: result=${result.javaClass.simpleName}")

                // Keep the submitting state visible for at least 300 ms
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < 300) {
                    delay(300 - elapsed)
                }

                when (result) {
                    is NetworkResult.Success -> {
                        // The dialog closes first. After dialogCloseSettleMs, the failure, insert
                        // mode and any open edit box are cleared.
                        showParagraphRegenerateDialog = false
                        val oldContent = insertParagraphOldContent
                        delay(dialogCloseSettleMs)
                        paragraphFailure = null
                        exitInsertParagraphMode()
                        if (isParagraphEditActive) cancelParagraphEdit()
                        // Staying on the screen starts the foreground wait for op type 2, keyed by
                        // the anchor text; otherwise the back-navigation counter is bumped.
                        if (stayOnDetail) {
                            startAwaitingParagraphResult(
                                opType = 2,
                                targetText = oldContent ?: "",
                                selectionRange = null,
                                targetIndex = insertParagraphAnchorIndex,
                            )
                        } else {
                            navigateBackTrigger = navigateBackTrigger + 1
                        }
                    }
                    is NetworkResult.ClientError -> {
                        errorMessage = result.message
                    }
                    is NetworkResult.ServerError -> {
                        errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitInsertParagraph: unexpected exception", e)
                errorMessage = e.message ?: "网络异常，请检查连接"
            } finally {
                isParagraphRegenerating = false
            }
        }
    }

    private fun initHintState() {
        // Reads both hints from ParagraphHintManager on each init. The dismiss methods below
        // record the dismissal there and hide the hint.
        showParagraphHint = ParagraphHintManager.shouldShowHint()
        showGestureHint = ParagraphHintManager.shouldShowGestureHint()
    }

    fun dismissParagraphHint() {
        ParagraphHintManager.dismissHint()
        showParagraphHint = false
    }

    fun dismissGestureHint() {
        ParagraphHintManager.dismissGestureHint()
        showGestureHint = false
    }

    fun submitParagraphRegenerate(requirement: String, styleTendency: Int) {
        // Guarded like submitInsertParagraph; the flag set here is cleared in finally on every
        // outcome.
        val old = article ?: return
        if (isParagraphRegenerating) return
        isParagraphRegenerating = true
        viewModelScope.launch {
            val beforeTime = System.currentTimeMillis()
            try {
                PermissionRequester.requestNotificationPermission()
                val stayInDetail = SettingsManager.paragraphTaskStayInDetail == 1
                // Dialog state is copied into locals before the network call, so later dialog
                // changes cannot alter what the success branch records.
                val targetText = paragraphRegenerateContent
                val fromAdviceForDialog = paragraphRegenerateFromAdvice
                val result = AppRepository.submitRegenerateParagraph(
                    articleId = old.id,
                    oldContent = targetText,
                    paragraphIndex = paragraphRegenerateTargetIndex,
                    extraRule = requirement.trim(),
                    styleTendency = styleTendency,
                    isRetry = paragraphRegenerateFromRetry,
                    suppressListTop = stayInDetail
                )
                Log.d("ArticleDetailVM", "submitParagraphRegenerate: result=${result.javaClass.simpleName}")
                // Keep the submitting state visible for at least 300 ms
                val elapsed = System.currentTimeMillis() - beforeTime
                if (elapsed < 300) delay(300 - elapsed)
                when (result) {
                    is NetworkResult.Success -> {
                        // Stores the hash of the submitted text only for advice-driven rewrites,
                        // and clears it otherwise. applyParagraphPendingResponse later compares it
                        // with the server's oldContentHash to restore the diff baseline.
                        SettingsManager.setParagraphAdviceDiffHash(
                            old.id,
                            if (fromAdviceForDialog) ContentHashUtil.paragraphHash(targetText) else null
                        )
                        showParagraphRegenerateDialog = false
                        // The advice highlight is dropped once the server has accepted the
                        // rewrite.
                        clearDiagnoseAdviceLocate()
                        delay(dialogCloseSettleMs)
                        paragraphFailure = null
                        // Marks the rewrite feature as used, hides the paragraph hint and re-reads
                        // whether the gesture hint should now appear.
                        ParagraphHintManager.markRegenerateUsed()
                        showParagraphHint = false
                        showGestureHint = ParagraphHintManager.shouldShowGestureHint()
                        if (stayInDetail) {
                            startAwaitingParagraphResult(
                                opType = 1,
                                targetText = targetText,
                                selectionRange = null,
                                targetIndex = paragraphRegenerateTargetIndex
                            )
                        } else {
                            navigateBackTrigger++
                        }
                    }
                    is NetworkResult.ClientError -> {
                        errorMessage = result.message
                    }
                    is NetworkResult.ServerError -> {
                        errorMessage = if (result.isNetworkError) {
                            "网络异常，请稍后重试"
                        } else {
                            "服务器异常: ${result.message}"
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitParagraphRegenerate: unexpected exception", e)
                errorMessage = e.message ?: "网络异常，请检查连接"
            } finally {
                isParagraphRegenerating = false
            }
        }
    }

    private fun fetchParagraphPending(articleId: String) {
        // fetchParagraphPendingBody is the import alias of the package-level
        // fetchParagraphPending, so this call does not recurse.
        viewModelScope.launch { fetchParagraphPendingBody(articleId) }
    }

    /**
     * Handles of the two jobs started by startAwaitingParagraphResult; endAwaitingParagraphResult
     * cancels both and sets them to null.
     */
    private var awaitingFallbackJob: Job? = null

    /**
     * Wall-clock start of the current wait, which the fallback loop compares with
     * awaitingTimeoutMs.
     */
    private var awaitingStartAt: Long = 0L

    private var awaitingTickJob: Job? = null

    // ── 段落待确认 state ────────────────
    internal var pendingParagraphServerMtime: Long = 0L

    /** Total wait before giving up on the foreground result (ms). */
    private val awaitingTimeoutMs: Long = 120000L

    /** Interval of the fallback poll while awaiting a result (ms). */
    private val awaitingFallbackIntervalMs: Long = 7000L

    private fun startAwaitingParagraphResult(
        opType: Int,
        targetText: String,
        selectionRange: IntRange?,
        targetIndex: Int?
    ) {
        // A wait already running is not restarted, so its start time and locked target stay as
        // first set.
        if (isAwaitingParagraphResult) return
        isAwaitingParagraphResult = true
        awaitingParagraphOpType = opType
        awaitingParagraphTargetText = targetText
        awaitingParagraphSelectionRange = selectionRange
        awaitingParagraphIndex = targetIndex
        awaitingStartAt = System.currentTimeMillis()
        // Publishes this article id as the one waited for in the foreground.
        // endAwaitingParagraphResult clears it only while it still names this article.
        AppRepository.foregroundParagraphWaitId = article?.id
        // Re-check whenever the repository reports a finished task
        awaitingTickJob = viewModelScope.launch {
            // snapshotFlow emits the current tick first; drop(1) discards that value, so only
            // later completions trigger a settle check.
            snapshotFlow { AppRepository.taskCompletionTick }
                .drop(1)
                .collect { settleAwaitingParagraphResult() }
        }
        // Fallback polling until the result settles or the wait times out
        awaitingFallbackJob = viewModelScope.launch {
            // Wakes every 7 s, and an elapsed time over 120 s ends the wait with a toast. Ignoring
            // the time each check takes, 17 checks run (at 7 s through 119 s) and the wake at 126
            // s times out.
            while (isActive && isAwaitingParagraphResult) {
                delay(awaitingFallbackIntervalMs)
                if (!isAwaitingParagraphResult) return@launch
                if (System.currentTimeMillis() - awaitingStartAt > awaitingTimeoutMs) {
                    toastMessage = "正在生成中，完成后将通知你"
                    endAwaitingParagraphResult()
                    return@launch
                }
                settleAwaitingParagraphResult()
            }
        }
    }

    /** 前台 tick / 兜底轮询：拉取 pending 并判断等待是否结束。 */
    internal suspend fun settleAwaitingParagraphResult() {
        // Without an article nothing is fetched. Client and server errors are only logged, so the
        // wait continues until a later tick, a poll or the timeout ends it.
        val id = article?.id ?: return
        when (val result = AppRepository.fetchParagraphPending(id)) {
            is NetworkResult.Success -> {
                val data = result.data
                applyParagraphPendingResponse(data, id)
                Log.d(
                    "ArticleDetailVM",
                    "settleAwaiting: has_pending=${data.hasPending}, op_type=${data.opType}, done=${data.done}" +
                        ", offset='${data.offset}', old.len=${data.oldContent.length}" +
                        ", new.len=${data.newContent.length}, built=$hasPendingParagraph"
                )
                // Applying the reply first lets finishAwaitingIfSettled see whether it built a
                // local pending paragraph.
                finishAwaitingIfSettled(data)
            }
            is NetworkResult.ClientError -> Log.w("ArticleDetailVM", "settleAwaiting: ClientError ${result.message}")
            is NetworkResult.ServerError -> Log.w("ArticleDetailVM", "settleAwaiting: ServerError ${result.message}")
        }
    }

    internal fun finishAwaitingIfSettled(data: ParagraphPendingResponse?) {
        // Checks in order. A locally built pending result ends the wait and bumps
        // awaitingResultSettledTick; a server-side pending that did not build ends it with an
        // error toast. done -2 ends it with an op-specific failure toast and done 2 ends it as
        // empty, while any other reply keeps waiting.
        if (!isAwaitingParagraphResult) return
        // Pending paragraph is already built locally.
        if (hasPendingParagraph) {
            // The tick rises only on this path, so observers can tell a delivered result from the
            // other ways a wait ends.
            awaitingResultSettledTick++
            endAwaitingParagraphResult()
            return
        }
        // Otherwise judge by the server's pending state.
        if (data != null) {
            if (data.hasPending == 1) {
                toastMessage = "生成结果异常，请下拉刷新或返回列表查看"
                endAwaitingParagraphResult()
                return
            }
            if (data.done == -2) {
                toastMessage = when (awaitingParagraphOpType) {
                    2 -> "新段落生成失败，请重试"
                    1 -> "段落重新生成失败，请重试"
                    4 -> "文本重写失败，请重试"
                    else -> "文本生成失败，请重试"
                }
                endAwaitingParagraphResult()
                return
            }
            if (data.done == 2) {
                toastMessage = "本次生成未返回结果，可下拉刷新或重试"
                endAwaitingParagraphResult()
            }
        }
    }

    fun endAwaitingParagraphResult() {
        // The shared wait id is released before the early return, so it is cleared even when
        // nothing was being awaited. An id naming another article is left alone.
        val wid = article?.id
        if (AppRepository.foregroundParagraphWaitId != null && AppRepository.foregroundParagraphWaitId == wid) {
            AppRepository.foregroundParagraphWaitId = null
        }
        if (!isAwaitingParagraphResult) return
        isAwaitingParagraphResult = false
        awaitingParagraphTargetText = ""
        awaitingParagraphSelectionRange = null
        awaitingParagraphIndex = null
        // Both jobs are cancelled. awaitingParagraphOpType is not reset; the next start overwrites
        // it.
        awaitingTickJob?.cancel()
        awaitingTickJob = null
        awaitingFallbackJob?.cancel()
        awaitingFallbackJob = null
    }

    /** 用户点击「完成」：采纳待确认段落 */
    fun confirmParagraphDone() {
        // Accepted only for an idle pending paragraph with no apply or discard running. The flag
        // is raised before launching and cleared in finally.
        if (article == null || isApplyingParagraph || isDiscardingParagraph || !hasPendingParagraph || paragraphAnimPhase != ParagraphAnimPhase.Idle) return
        isApplyingParagraph = true
        val current = article ?: return
        viewModelScope.launch {
            try {
                // ConfirmParagraphDoneAction receives the article captured here and this view
                // model.
                ConfirmParagraphDoneAction(current, this@ArticleDetailViewModel).run()
            } finally {
                isApplyingParagraph = false
            }
        }
    }

    /** 用户点击「放弃」：放弃待确认段落 */
    fun discardParagraph() {
        // Same guard as confirmParagraphDone. Both this finally and the suspend overload's finally
        // clear isDiscardingParagraph.
        if (article == null || isApplyingParagraph || isDiscardingParagraph || !hasPendingParagraph || paragraphAnimPhase != ParagraphAnimPhase.Idle) return
        isDiscardingParagraph = true
        val current = article ?: return
        viewModelScope.launch {
            try {
                discardParagraph(current)
            } finally {
                isDiscardingParagraph = false
            }
        }
    }

    /** 切换到指定的动画阶段 */
    fun advanceParagraphAnimPhase(phase: ParagraphAnimPhase) { paragraphAnimPhase = phase }

    /** 开始指定阶段动画 */
    internal fun startParagraphAnimation(phase: ParagraphAnimPhase) {
        // The phase is set synchronously. The launched block runs the animation only if no other
        // phase has replaced it meanwhile, and then returns the phase to Idle.
        paragraphAnimPhase = phase
        viewModelScope.launch {
            if (paragraphAnimPhase == phase) {
                runParagraphAnimation(this@ArticleDetailViewModel, phase)
                paragraphAnimPhase = ParagraphAnimPhase.Idle
            }
        }
    }

    /** 动画结束：ConfirmDone 时将待确认段落写入正文，再清除 pending 状态 */
    fun finishParagraphAnimation() {
        // Only the ConfirmDone phase writes into the body; every other phase just clears the
        // pending state below.
        if (paragraphAnimPhase == ParagraphAnimPhase.ConfirmDone) {
            val a = article
            if (a != null) {
                // Op type 2 inserts after the anchor, and every other op type replaces
                // pendingOldContent. A blank new text, or a blank old text for replacements, shows
                // an anomaly toast and leaves the body untouched.
                val newContent = when (pendingOpType) {
                    2 -> if (pendingNewContent.isNotBlank())
                        insertParagraphIntoContent(a.content, pendingNewContent)
                    else {
                        notifyParagraphLocateAnomaly("采纳异常：新段落内容为空，正文未写入")
                        null
                    }
                    else -> if (pendingOldContent.isNotBlank() && pendingNewContent.isNotBlank())
                        replacePendingContent(a.content, pendingOldContent, pendingNewContent)
                    else {
                        notifyParagraphLocateAnomaly("采纳异常：待替换内容为空，正文未替换")
                        null
                    }
                }
                if (newContent != null) {
                    val serverMtime = pendingParagraphServerMtime
                    // The cache is updated first and article is reloaded from it, so the view and
                    // the cache agree. If the cache has no entry, a local copy gets the server
                    // mtime, or the current time when that mtime is 0.
                    AppRepository.updateArticleContentInCache(a.id, newContent, serverMtime)
                    article = AppRepository.getGeneratedArticleById(a.id)
                        ?: a.copy(
                            content = newContent,
                            mtime = serverMtime.takeIf { it > 0L } ?: System.currentTimeMillis()
                        )
                    // Follow-up work runs only when the body actually changed. The pending fields
                    // are copied first because they are reset right after this block while the
                    // coroutine can still be running.
                    if (newContent != a.content) {
                        val savedOpType = pendingOpType
                        val savedOldPending = pendingOldContent
                        val savedNewPending = pendingNewContent
                        viewModelScope.launch {
                            finishParagraphAnimation(savedOpType, a, savedNewPending, serverMtime, savedOldPending)
                        }
                    }
                }
            }
        }
        // Resets every pending field whether or not anything was written. pendingResolved becomes
        // true, and the advice diff hash for the article is dropped.
        hasPendingParagraph = false
        pendingResolved = true
        pendingOpType = 1
        pendingInsertAnchor = ""
        pendingParagraphIndex = null
        pendingTextOffset = null
        pendingTextRangeStart = null
        pendingTextRangeEnd = null
        pendingOldContent = ""
        pendingNewContent = ""
        pendingParagraphServerMtime = 0L
        pendingDiffBaseline = null
        article?.id?.let { SettingsManager.setParagraphAdviceDiffHash(it, null) }
        // Runs at the end of every call, including when nothing was written.
        AppRepository.notifyTaskCompletion()
    }

    private fun notifyParagraphLocateAnomaly(
        message: String,
        paragraphIndex: Int? = null,
        matchedIndex: Int? = null
    ) {
        // Logs both indexes (0-based) and shows the message as a toast, replacing any toast not
        // yet shown.
        android.util.Log.w(
            "ArticleDetailVM",
            "段落采纳本地定位: $message | paragraph_index=$paragraphIndex, matched_index=$matchedIndex（0 基）"
        )
        toastMessage = message
    }


    // 段落历史请求序号，用于丢弃过期的加载结果
    internal var paragraphHistoryRequestSeq: Int = 0

    /**
     * Index of the paragraph the history dialog was opened for; null lets
     * locateHistoryParagraphRange search by text alone.
     */
    private var paragraphHistorySourceIndex: Int? = null

    /**
     * 待删除段落原始索引。
     */
    private var paragraphToDeleteIndex: Int? = null

    /**
     * Text of that paragraph when the dialog opened. Restore requests compare against it and use
     * it to find the paragraph again.
     */
    private var paragraphHistorySourceText: String = ""

    /**
     * Paragraph hash of the source text, set when the history dialog opens and cleared when it
     * closes.
     */
    internal var paragraphHistoryGroupKey: String = ""

    /**
     * Inclusive character range of the edited block in the article content, or EMPTY when unknown.
     * Saves replace this range when the original text still sits there, and fall back to
     * replaceFirst otherwise.
     */
    internal var editTargetCharRange: IntRange = IntRange.EMPTY

    /**
     * 字面匹配插入预览中的锚点并拼接新段落。
     */
    private fun insertParagraphIntoContent(content: String, newContent: String): String {
        // A blank body becomes just the new paragraph, and a blank anchor places the new paragraph
        // first, followed by a blank line.
        if (content.isBlank()) return newContent
        val anchor = ParagraphSplitter.trimParagraph(pendingInsertAnchor)
        if (anchor.isEmpty()) return "$newContent\n\n$content"

        val spans = ParagraphSplitter.split(content)
        // The stored index wins only if the paragraph there equals the trimmed anchor; otherwise
        // the first paragraph with that text is used.
        val directIndex = pendingParagraphIndex
            ?.takeIf { it in spans.indices }
            ?.takeIf { spans[it].text(content) == anchor }
        val index = directIndex ?: spans.indexOfFirst { it.text(content) == anchor }
        if (index < 0) {
            // When no paragraph equals the anchor but the raw anchor appears somewhere, the new
            // paragraph goes after its first occurrence; failing that, it is appended at the end.
            // Both cases show a toast.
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
        // A match found by text rather than by index is reported, with 1-based paragraph numbers
        // in the message.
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
        // Inserting at the raw end keeps the anchor's trailing text. If that text already ends in
        // a line break, only one more is added, so "A\n" + "\n" + "B" gives "A\n\nB".
        val sep = if (before.endsWith("\n")) "\n" else "\n\n"
        val after = content.substring(rawEnd)
        return "$before$sep$newContent$after"
    }

    /**
     * 替换预览中的旧段落为新内容（字面匹配）。
     */
    private fun replacePendingContent(content: String, oldContent: String, newContent: String): String {
        // oldContent may span several paragraphs, which must match the same number of consecutive
        // paragraphs in the body.
        val oldTexts = ParagraphSplitter.texts(oldContent)
        val spans = ParagraphSplitter.split(content)
        // Old text without paragraphs falls back to String.replace, which replaces every
        // occurrence, and always shows a toast.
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
        // The run block tries the stored index first: every one of the count paragraphs from there
        // must equal the old ones, and return@run abandons the attempt at the first mismatch.
        run {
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
            // Otherwise the body is scanned left to right for the first window of count equal
            // paragraphs; for example, 2 old paragraphs in a 5-paragraph body try starts 0 to 3.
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

        // No window matched, so the same whole-text fallback as above applies and the body may
        // stay unchanged.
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

        // Replaces from the first matched paragraph's textStart to the last one's textEnd, so the
        // separators inside the window are replaced too while text outside it stays.
        val startChar = spans[index!!].textStart
        val endChar = spans[index!! + count - 1].textEnd
        return content.replaceRange(startChar, endChar, newContent)
    }

    /**
     * 开始删除段落：弹出确认弹窗。
     */
    fun requestDeleteParagraph(content: String, paragraphIndex: Int? = null) {
        // Only records the target and opens the dialog; confirmDeleteParagraph does the work.
        paragraphToDelete = content
        paragraphToDeleteIndex = paragraphIndex
        showDeleteParagraphDialog = true
    }

    /**
     * Blank text or a missing article answers false without querying the repository.
     */
    suspend fun hasParagraphHistory(paragraphText: String): Boolean {
        val current = article ?: return false
        if (paragraphText.isBlank()) return false
        return ParagraphHistoryRepository.hasVersions(current.id, paragraphText)
    }

    /**
     * Resets the dialog to an empty loading state before the load starts, so versions from a
     * previous paragraph are not shown for the new one.
     */
    fun openParagraphHistory(paragraphText: String, paragraphIndex: Int? = null) {
        val current = article ?: return
        if (paragraphText.isBlank()) return
        paragraphHistorySourceText = paragraphText
        paragraphHistorySourceIndex = paragraphIndex
        paragraphHistoryGroupKey = ContentHashUtil.paragraphHash(paragraphText)
        paragraphHistoryVersions = emptyList()
        paragraphHistoryIndex = 0
        isParagraphHistoryLoading = true
        // Each opening takes a new sequence number. The finally below clears loading only when no
        // newer opening or dismissal has bumped it.
        paragraphHistoryRequestSeq += 1
        val requestSeq = paragraphHistoryRequestSeq
        viewModelScope.launch {
            try {
                try {
                    openParagraphHistory(current, paragraphText, requestSeq)
                } catch (e: Exception) {
                    errorMessage = e.message ?: "读取段落历史版本失败"
                }
            } finally {
                if (requestSeq == paragraphHistoryRequestSeq) {
                    isParagraphHistoryLoading = false
                }
            }
        }
    }

    fun dismissParagraphHistoryDialog() {
        // Bumping the sequence first makes the finally of any load still in flight skip its
        // loading update.
        paragraphHistoryRequestSeq += 1
        showParagraphHistoryDialog = false
        paragraphHistoryVersions = emptyList()
        paragraphHistoryIndex = 0
        isParagraphHistoryLoading = false
        showRestoreParagraphHistoryConfirm = false
        paragraphHistoryRestoreContent = ""
        paragraphHistorySourceText = ""
        paragraphHistorySourceIndex = null
        paragraphHistoryGroupKey = ""
    }

    fun showPreviousParagraphHistoryVersion() {
        // Moves stay inside 0..lastIndex; with no versions, next does nothing because lastIndex is
        // -1.
        if (paragraphHistoryIndex > 0) paragraphHistoryIndex -= 1
    }

    fun showNextParagraphHistoryVersion() {
        if (paragraphHistoryIndex < paragraphHistoryVersions.lastIndex) {
            paragraphHistoryIndex += 1
        }
    }

    fun requestRestoreParagraphHistoryVersion(content: String) {
        val currentArticle = article ?: return
        // Ignored for blank text, while a restore runs, or while editing, a pending result or a
        // wait blocks restores.
        if (content.isBlank() || isRestoringParagraphHistoryVersion || !canRestoreParagraphHistoryVersion) return
        // Multi-paragraph versions are rejected without a message, since a restore replaces
        // exactly one paragraph.
        if (!ParagraphSplitter.isSingleParagraphText(content)) {
            return
        }
        // A version equal to the current paragraph after trimming is ignored, because restoring it
        // would change nothing.
        if (ParagraphSplitter.trimParagraph(content) ==
            ParagraphSplitter.trimParagraph(paragraphHistorySourceText)
        ) return
        // If the source paragraph can no longer be found, the body changed after the dialog
        // opened.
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
        // State is checked again because it may have changed between the request and the
        // confirmation; a blocked state closes the confirmation with an error.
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
        // The located range is inclusive, hence last + 1 as the exclusive end for replaceRange.
        val replaced = currentArticle.content.replaceRange(range.first, range.last + 1, content)
        // An identical result closes the history dialog without sending any request.
        if (replaced == currentArticle.content) {
            dismissParagraphHistoryDialog()
            return
        }
        // The flag is set here. RestoreParagraphHistoryVersionAction receives the article, the
        // replaced body, the range and the version text.
        isRestoringParagraphHistoryVersion = true
        viewModelScope.launch {
            RestoreParagraphHistoryVersionAction(currentArticle, replaced, this@ArticleDetailViewModel, range, content).run()
        }
    }

    private fun locateHistoryParagraphRange(content: String, index: Int?, text: String): IntRange? {
        // A source text that trims to empty never locates.
        val target = ParagraphSplitter.trimParagraph(text)
        if (target.isEmpty()) return null
        val paragraphs = ParagraphSplitter.split(content)
        // The index is used only if the paragraph there, once trimmed, equals the trimmed source;
        // otherwise the first equal paragraph is taken, and null results when none matches. The
        // raw range is returned.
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
        // No article, or a delete already running, makes this a no-op.
        val currentArticle = article ?: return
        if (isDeletingParagraph) return
        isDeletingParagraph = true
        viewModelScope.launch {
            try {
                deleteParagraph(currentArticle, content, paragraphIndex)
            } finally {
                // The dialog closes and its target is cleared however the delete ends.
                showDeleteParagraphDialog = false
                paragraphToDelete = ""
                paragraphToDeleteIndex = null
            }
        }
    }

    fun showEditParagraph(paragraphText: String, paragraphIndex: Int) {
        val content = article?.content ?: ""
        // The stored character range comes from the paragraph index. An out-of-range index leaves
        // it EMPTY, and the passed text becomes the original.
        val range = computeParagraphCharRanges(content).getOrNull(paragraphIndex)
        editTargetCharRange = range ?: IntRange.EMPTY
        // 按字符区间切出本次编辑起始正文；切不到则使用传入的段落文本
        val original = if (range != null) {
            content.substring(range.first, range.last + 1)
        } else {
            paragraphText
        }
        editingParagraphOriginal = original
        // The editor starts from paragraphText while editingParagraphOriginal comes from the body
        // slice, so requestExitParagraphEdit compares the editor text against that slice.
        editingArticleContent = paragraphText
        editParagraphValue = TextFieldValue(
            text = paragraphText,
            selection = TextRange(paragraphText.length)
        )
        // 清空该段落的撤销/恢复栈
        editUndoStack.clear()
        editRedoStack.clear()
        // A single index marks a normal edit; merge mode stores two.
        editTargetParagraphIndices = listOf(paragraphIndex)
        editParagraphMode = "normal"
        // Body at the time the editor opened. editBlockStartParagraphCount counts paragraphs in it
        // to turn indexes inside the block into article-wide indexes.
        editingBaseContent = content
        if (isInsertParagraphMode) {
            exitInsertParagraphMode()
        }
        dismissMoreMenu()
        clearSavedParagraphHighlight()
        showExitEditConfirmDialog = false
        isParagraphEditActive = true
    }

    /**
     * Undo cap: updateEditParagraphValue drops the oldest entry once 200 are stored.
     */
    private val maxEditHistorySize: Int = 200

    /** Enters paragraph edit mode to merge two adjacent paragraphs. */
    fun showMergeParagraph(firstText: String, secondText: String, firstParagraphIndex: Int) {
        // Blank halves abort. With both ranges known, the edited block spans from the first
        // paragraph's start to the second's end, including the gap between them.
        if (firstText.isBlank() || secondText.isBlank()) return
        val content = article?.content.orEmpty()
        val ranges = computeParagraphCharRanges(content)
        val firstRange = ranges.getOrNull(firstParagraphIndex)
        val secondParagraphIndex = firstParagraphIndex + 1
        val secondRange = ranges.getOrNull(secondParagraphIndex)
        if (firstRange != null && secondRange != null) {
            editTargetCharRange = firstRange.first..secondRange.last
            editingParagraphOriginal = content.substring(firstRange.first, secondRange.last + 1)
        } else {
            editTargetCharRange = IntRange.EMPTY
            // Without ranges, the original is searched for in the body; if it is not found, it is
            // assumed to be the two texts with one blank line between them.
            editingParagraphOriginal = (
                findMergeSpan(content, firstText, secondText) ?: "$firstText\n\n$secondText"
            )
        }
        // The editor starts with the two texts joined with no separator and the cursor at the
        // join; "ab" and "cd" give "abcd" with the cursor at 2.
        editingArticleContent = "$firstText$secondText"
        editParagraphValue = (
            TextFieldValue(text = "$firstText$secondText", selection = TextRange(firstText.length))
        )
        editUndoStack.clear()
        editRedoStack.clear()
        editTargetParagraphIndices = listOf(firstParagraphIndex, secondParagraphIndex)
        editParagraphMode = "merge"
        editingBaseContent = content
        if (isInsertParagraphMode) exitInsertParagraphMode()
        dismissMoreMenu()
        clearSavedParagraphHighlight()
        showExitEditConfirmDialog = false
        isParagraphEditActive = true
    }

    /** Cancel edit and clear draft state. */
    fun cancelParagraphEdit() {
        // Resets everything showEditParagraph and showMergeParagraph set, including both stacks;
        // editParagraphMode keeps its value.
        isParagraphEditActive = false
        editTargetParagraphIndices = emptyList()
        editTargetCharRange = IntRange.EMPTY
        editingBaseContent = ""
        editingArticleContent = ""
        editingParagraphOriginal = ""
        editParagraphValue = TextFieldValue("", selection = TextRange(0))
        editUndoStack.clear()
        editRedoStack.clear()
    }

    /**
     * Applies a new editor value; a change of the text pushes the previous value onto the undo
     * stack (dropping the oldest entry when full) and clears the redo stack.
     */
    fun updateEditParagraphValue(newValue: TextFieldValue) {
        // Identical values are ignored, and only a text change records history, so moving the
        // cursor or selection gives no undo step. Typing "a" into "x" pushes "x", while a
        // selection change leaves the stacks alone.
        val current = editParagraphValue
        if (newValue == current) return
        if (newValue.text != current.text) {
            // The oldest entry is dropped when the stack is full, so at most 200 steps can be
            // undone.
            if (editUndoStack.size >= maxEditHistorySize) {
                editUndoStack.removeAt(0)
            }
            editUndoStack.add(current)
            editRedoStack.clear()
        }
        editParagraphValue = newValue
        editingArticleContent = newValue.text
    }

    /** Undo edit (paragraph edit mode). */
    fun undoParagraphEdit() {
        if (editUndoStack.isEmpty()) return
        // The current value goes onto redo before the top undo value is restored.
        // editingArticleContent follows the text so that saving and the exit check see it.
        editRedoStack.add(editParagraphValue)
        val prev = editUndoStack.removeAt(editUndoStack.lastIndex)
        editParagraphValue = prev
        editingArticleContent = prev.text
    }

    /** Redo edit (paragraph edit mode). */
    fun redoParagraphEdit() {
        if (editRedoStack.isEmpty()) return
        // Mirror of undo: the current value returns to the undo stack, so undo and redo alternate
        // without loss.
        editUndoStack.add(editParagraphValue)
        val next = editRedoStack.removeAt(editRedoStack.lastIndex)
        editParagraphValue = next
        editingArticleContent = next.text
    }

    /** Leaves edit mode, asking for confirmation first when the text was changed. */
    fun requestExitParagraphEdit() {
        if (!isParagraphEditActive) return
        // Any difference from the original asks for confirmation; an unchanged text exits at once.
        if (editingArticleContent != editingParagraphOriginal) {
            showExitEditConfirmDialog = true
            return
        }
        cancelParagraphEdit()
    }

    /** Discards the changes and leaves edit mode once the confirmation dialog has closed. */
    fun discardExitEdit() {
        showExitEditConfirmDialog = false
        // The edit state is cleared only after dialogCloseSettleMs, so the confirmation dialog
        // closes before the edit box disappears.
        viewModelScope.launch {
            delay(dialogCloseSettleMs)
            cancelParagraphEdit()
        }
    }

    /** Dismiss the exit-edit confirmation dialog without exiting edit mode. */
    fun dismissExitEditConfirmDialog() {
        showExitEditConfirmDialog = false
    }

    /** Save edited paragraph. */
    fun confirmEditParagraph() {
        val article = article ?: return
        val newText = editingArticleContent
        val oldText = editingParagraphOriginal
        // Blank text or a save already in progress aborts.
        if (newText.isBlank() || isEditingParagraph) return
        // When the target char range is set and the article still holds the original text there,
        // that range is replaced; otherwise the first occurrence of the original text is replaced.
        val editRange = editTargetCharRange
        // The anchored path needs a known range inside the body, with the original text at its
        // start. For example, range 10..19 with the original at offset 10 replaces exactly those
        // ten characters. Otherwise the first occurrence is replaced, and an absent original
        // leaves the body unchanged.
        val useAnchored = !editRange.isEmpty() &&
            editRange.last < article.content.length &&
            article.content.regionMatches(editRange.first, oldText, 0, oldText.length)
        val updatedContent = if (useAnchored) {
            article.content.replaceRange(editRange.first, editRange.last + 1, newText)
        } else {
            article.content.replaceFirst(oldText, newText)
        }
        val anchoredRange = editRange
        // Raised before launching; the suspend confirmEditParagraph receives the already merged
        // body and which path was used.
        isEditingParagraph = true
        viewModelScope.launch {
            confirmEditParagraph(
                old = article,
                fullContent = updatedContent,
                originalText = oldText,
                editedText = newText,
                useRange = useAnchored,
                range = anchoredRange,
            )
        }
    }

    /** Character range of each paragraph of the body. */
    private fun computeParagraphCharRanges(content: String): List<IntRange> =
        ParagraphSplitter.split(content).map { it.rawRange }

    /** The paragraph covering `offset`, or the immediately preceding paragraph if the cursor is at its end. */
    private fun paragraphRangeAt(content: String, offset: Int): IntRange? {
        // Given ranges 0..9 and 12..20, offset 5 gives 0..9, offset 10 (just past the first
        // paragraph) still gives 0..9, and offset 11 gives null, which callers treat as the gap
        // between paragraphs.
        val ranges = computeParagraphCharRanges(content).filterNotNull()
        ranges.firstOrNull { offset in it }?.let { return it }
        return ranges.firstOrNull { it.last + 1 == offset }
    }

    /** Article-wide index of the paragraph at `blockOffset` in the edited block, or null if unknown. */
    private fun paragraphIndexOfEditedText(blockText: String, blockOffset: Int): Int? {
        val within = ParagraphSplitter.indexAtOffset(blockText, blockOffset)
        // A negative in-block index, or an unknown block start, gives null. A block that starts
        // after 3 paragraphs, with the cursor in its second paragraph, gives 3 + 1 = 4.
        if (within < 0) return null
        return editBlockStartParagraphCount()?.plus(within)
    }

    /** Number of paragraphs of the base content that end before the edited block starts. */
    private fun editBlockStartParagraphCount(): Int? {
        if (editTargetCharRange.isEmpty()) return null
        // Counts paragraphs of editingBaseContent that end at or before the block start; an EMPTY
        // range means the position is unknown.
        return ParagraphSplitter.split(editingBaseContent)
            .count { it.rawEnd <= editTargetCharRange.first }
    }

    /** Find the original text from the start of the first paragraph to the end of the second, with only whitespace between them. */
    private fun findMergeSpan(content: String, firstText: String, secondText: String): String? {
        var searchFrom = 0
        while (true) {
            // Finds an occurrence of the first text followed, after only whitespace, by the
            // second. For "A B\n\nC" with "B" and "C" the result is "B\n\nC".
            val startIdx = content.indexOf(firstText, searchFrom)
            if (startIdx < 0) return null
            val afterFirst = startIdx + firstText.length
            val secondStart = content.indexOf(secondText, afterFirst)
            if (secondStart >= 0) {
                val between = content.substring(afterFirst, secondStart)
                if (between.isBlank()) {
                    return content.substring(startIdx, secondStart + secondText.length)
                }
            }
            // Retries from the next character after each failed candidate; the loop ends when the
            // first text is no longer found.
            searchFrom = startIdx + 1
        }
    }

    /** Clears the saved paragraph highlight. */
    fun clearSavedParagraphHighlight() {
        // Writes only when a value changes, so calling this with nothing highlighted causes no
        // state write.
        if (savedParagraphHighlightText.isNotEmpty()) savedParagraphHighlightText = ""
        if (savedParagraphHighlightIndex != null) savedParagraphHighlightIndex = null
    }

    /**
     * Highlight targets: find all indices of paragraphs touched by the edited text in the current
     * content. The preferred index is used when the edited text starts at that paragraph;
     * otherwise the first paragraph at whose start the edited text begins is used. All paragraphs
     * overlapping the edited text from there are returned; without a match the set is empty.
     */
    private fun locateSavedParagraphIndices(
        content: String,
        editedText: String,
        preferredIndex: Int?,
    ): Set<Int> {
        if (editedText.isBlank()) return emptySet()
        val ranges = ParagraphSplitter.split(content)
        // The preferred index is used when the text starts exactly at that paragraph's raw start;
        // otherwise the first such paragraph is used, and without one nothing is highlighted.
        val start = preferredIndex?.takeIf { it in ranges.indices && content.startsWith(editedText, ranges[it].rawStart) }
            ?: ranges.indices.firstOrNull { content.startsWith(editedText, ranges[it].rawStart) }
            ?: return emptySet()
        val editedStart = ranges[start].rawStart
        val editedEnd = editedStart + editedText.length
        // Returns every paragraph overlapping the span; a span 40..99 covering the ends of
        // paragraphs 2 and 3 yields {2, 3}.
        return ranges.indices
            .filter { idx ->
                val r = ranges[idx]
                // The comparison is strict, so a paragraph that only touches the span at a
                // boundary does not count.
                r.rawStart < editedEnd && r.rawEnd > editedStart
            }
            .toSet()
    }

    /** Whether the edit-mode cursor sits in the blank gap between paragraphs. */
    fun isEditorCursorInParagraphGap(): Boolean {
        if (!isParagraphEditActive) return false
        val v = editParagraphValue
        if (v.text.isBlank()) return false
        // A blank editor is never in a gap. Otherwise a cursor outside every paragraph range, and
        // not at a paragraph's end, counts as being in the gap.
        return paragraphRangeAt(v.text, v.selection.start.coerceIn(0, v.text.length)) == null
    }

    /**
     * Edit-mode center `+`: contextual insertion. Inside a paragraph it hands over to the
     * "insert text" flow; in the blank gap between paragraphs it opens the "insert paragraph"
     * picker. Does nothing outside edit mode.
     */
    fun onEditorInsertPlusClick() {
        if (!isParagraphEditActive) return
        val value = editParagraphValue
        val text = value.text
        val cursor = value.selection.start.coerceIn(0, text.length)
        // Inside a paragraph, or right at its end, the plus button opens the insert-text dialog.
        if (paragraphRangeAt(text, cursor) != null) {
            showInsertText()
            return
        }
        // gap: the insertion position is the number of block paragraphs before the cursor.
        val ranges = computeParagraphCharRanges(text).filterNotNull()
        // The last paragraph ending before the cursor is the anchor. With none before the cursor,
        // the insert goes at position 0 with an empty anchor.
        val prev = ranges.lastOrNull { it.last < cursor }
        // A cursor after the block's second paragraph gives insertAt 2, with the anchor at
        // in-block index 1.
        val insertAt = prev?.let { ranges.indexOf(it) + 1 } ?: 0
        // Article-wide index of the paragraph before the cursor: paragraphs before the block plus its index in the block.
        val targetIndex = prev?.let { editBlockStartParagraphCount()?.plus(ranges.indexOf(prev)) }
        // The block's own paragraphs become the dialog context, not the whole article.
        val paragraphs = ranges.map { text.substring(it.first, it.last + 1) }
        showInsertParagraph(
            position = insertAt,
            anchorText = prev?.let { text.substring(it.first, it.last + 1) }.orEmpty(),
            allParagraphTexts = paragraphs,
            anchorIndex = targetIndex,
        )
    }

    /** Edit-mode "Insert Text": Take the current paragraphs as context and insert at the cursor position. */
    fun showInsertText() {
        if (!isParagraphEditActive) return
        val value = editParagraphValue
        val text = value.text
        val cursor = value.selection.start.coerceIn(0, text.length)
        // A cursor in a gap opens nothing.
        val range = paragraphRangeAt(text, cursor) ?: return
        val paragraphText = text.substring(range.first, range.last + 1)
        // The cursor becomes an offset inside its paragraph; cursor 25 in a paragraph starting at
        // 20 gives 5.
        val localOffset = (cursor - range.first)
        openInsertTextDialog(
            paragraphText = paragraphText,
            cursorOffset = localOffset,
            fromRetry = false,
            targetIndex = paragraphIndexOfEditedText(text, cursor),
        )
    }

    /** Edit-mode "Generate Text": Take the current paragraph and the selected text range, replacing it. */
    fun showRegenerateText() {
        if (!isParagraphEditActive) return
        val selection = editParagraphValue.selection
        // A collapsed selection opens nothing.
        if (selection.collapsed) return
        val text = editParagraphValue.text
        val s = minOf(selection.start, selection.end).coerceIn(0, text.length)
        val e = maxOf(selection.start, selection.end).coerceIn(s, text.length)
        // The selection is cut to the paragraph containing its start. For paragraph 20..39 and
        // selection 30..50 the local range is 10 to 20 (end exclusive); an empty result opens
        // nothing.
        val range = paragraphRangeAt(text, s) ?: return
        val rangeStart = s - range.first
        val rangeEnd = (minOf(e, range.last + 1)) - range.first
        if (rangeEnd <= rangeStart) return
        val paragraphText = text.substring(range.first, range.last + 1)
        openRegenerateTextDialog(
            paragraphText = paragraphText,
            rangeStart = rangeStart,
            rangeEnd = rangeEnd,
            fromRetry = false,
            targetIndex = paragraphIndexOfEditedText(text, s),
        )
    }

    /**
     * Retries a failed text generation: reopens the insert-text (op type 3) or regenerate-text
     * (op type 4) dialog with the stored anchor; other op types are ignored.
     */
    fun retryTextGenerate() {
        // A retry needs a pending op type 3 or 4, no apply, discard or animation in progress, and
        // no open edit box.
        if (!hasPendingParagraph) return
        if (pendingOpType != 3 && pendingOpType != 4) return
        if (isApplyingParagraph) return
        if (isDiscardingParagraph) return
        if (paragraphAnimPhase != ParagraphAnimPhase.Idle) return
        if (isParagraphEditActive) return
        if (pendingOpType == 3) {
            // Without a stored anchor nothing is reopened.
            val offset = pendingTextOffset ?: return
            openInsertTextDialog(
                paragraphText = pendingOldContent,
                cursorOffset = offset,
                fromRetry = true,
                targetIndex = pendingParagraphIndex,
            )
        } else {
            // Op type 4 retries need both stored bounds; a missing one opens nothing.
            val start = pendingTextRangeStart ?: return
            val end = pendingTextRangeEnd ?: return
            openRegenerateTextDialog(
                paragraphText = pendingOldContent,
                rangeStart = start,
                rangeEnd = end,
                fromRetry = true,
                targetIndex = pendingParagraphIndex,
            )
        }
    }


    /** 用户点击"重试"按钮标记 */
    private var textGenerateFromRetry = false

    /** 段落序号 */
    private var textGenerateTargetIndex: Int? = null

    // ---- 段落操作对话框控制 ----

    /** 打开插入文本对话框 */
    private fun openInsertTextDialog(paragraphText: String, cursorOffset: Int, fromRetry: Boolean = false, targetIndex: Int? = null) {
        textGenerateMode = "insert"
        textGenerateParagraphText = paragraphText
        // The offset is clamped into the paragraph, so a stale offset past its end inserts at the
        // end.
        textGenerateCursorOffset = cursorOffset.coerceIn(0, paragraphText.length)
        textGenerateFromRetry = fromRetry
        textGenerateTargetIndex = targetIndex
        applyTextGenerateSettingsPrefill(paragraphText)
        showTextGenerateDialog = true
    }

    /** 打开段落润色对话框 */
    private fun openRegenerateTextDialog(paragraphText: String, rangeStart: Int, rangeEnd: Int, fromRetry: Boolean = false, targetIndex: Int? = null) {
        textGenerateMode = "regenerate"
        textGenerateParagraphText = paragraphText
        textGenerateSelectionStart = rangeStart.coerceIn(0, paragraphText.length)
        // The end is clamped to at least the start, so the stored selection never runs backwards.
        textGenerateSelectionEnd = rangeEnd.coerceIn(textGenerateSelectionStart, paragraphText.length)
        textGenerateFromRetry = fromRetry
        textGenerateTargetIndex = targetIndex
        applyTextGenerateSettingsPrefill(paragraphText)
        showTextGenerateDialog = true
    }

    /**
     * 段落操作设置缓存预填：段落哈希命中 → 回填上次规则+排版风格；未命中 → 清空规则+预填文章风格。
     */
    private fun applyTextGenerateSettingsPrefill(paragraphText: String) {
        val hash = ContentHashUtil.paragraphHash(paragraphText)
        // Same hash-based refill as the paragraph dialog, applied to the text-generate fields. The
        // tendency falls back from the remembered one to the article's, then to 1.
        if (hash.isNotEmpty() && hash == lastParagraphHash) {
            // 缓存命中：回填上次规则+排版风格
            textGenerateExtraRule = lastParagraphExtraRule
            textGenerateStyleTendency = lastParagraphStyleTendency ?: article?.styleTendency ?: 1
            Log.d(
                "ArticleDetailVM",
                "applyTextGenerateSettingsPrefill: 哈希命中($hash)，回填上次设置 tendency=${textGenerateStyleTendency}, rule.len=${lastParagraphExtraRule!!.length}"
            )
        } else {
            // 缓存未命中：规则清空，排版风格预填文章默认风格
            textGenerateExtraRule = ""
            textGenerateStyleTendency = article?.styleTendency ?: 1
        }
    }

    /** 关闭文本生成对话框 */
    fun dismissTextGenerateDialog() {
        showTextGenerateDialog = false
    }

    /**
     * 提交"插入文本"操作。
     * 先请求通知权限并保存 pendingEdit，再调插入接口，最小提示时长 300ms。
     */
    fun submitInsertText(requirement: String, styleTendency: Int) {
        // Guarded by isTextGenerating, which the finally resets. An unsaved edit is saved first,
        // and a failed save stops the submission.
        val article = article ?: return
        if (isTextGenerating) return
        isTextGenerating = true

        viewModelScope.launch {
            try {
                val startTime = System.currentTimeMillis()
                PermissionRequester.requestNotificationPermission()

                // 先保存 pendingEdit，成功后才调插入接口
                if (!savePendingEditBeforeSubmit(article)) {
                    return@launch
                }

                // 读取"提交后留在详情页"开关
                val stayInDetail = SettingsManager.paragraphSubmitStayInDetail == 1

                // This flow reads paragraphSubmitStayInDetail, a different setting from the
                // paragraphTaskStayInDetail read by the paragraph rewrite and insert flows.
                val result = AppRepository.submitInsertText(
                    articleId = article.id,
                    oldContent = textGenerateParagraphText,
                    offset = textGenerateCursorOffset,
                    paragraphIndex = textGenerateTargetIndex,
                    extraRule = requirement.trim(),
                    styleTendency = styleTendency,
                    isRetry = textGenerateFromRetry,
                    suppressListTop = stayInDetail
                )

                Log.d("ArticleDetailVM", "submitInsertText: result=${result.javaClass.simpleName}")

                // 确保最小提示时长 300ms
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < 300) delay(300 - elapsed)

                when (result) {
                    is NetworkResult.Success -> {
                        exitAfterTextGenerateSubmit(opType = 3, stayInDetail)
                    }
                    is NetworkResult.ClientError -> {
                        errorMessage = result.message
                    }
                    is NetworkResult.ServerError -> {
                        errorMessage = (
                            if (result.isNetworkError) "网络异常，请稍后重试"
                            else "服务器异常: ${result.message}"
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e  // 重抛协程取消
            } catch (e: Exception) {
                Log.e("ArticleDetailVM", "submitInsertText: unexpected exception", e)
                errorMessage = e.message ?: "网络异常，请检查连接"
            } finally {
                isTextGenerating = false  // 无论成功、失败或取消都复位
            }
        }
    }

    fun submitRegenerateText(requirement: String, styleTendency: Int) {
        val article = article ?: return
        if (isTextGenerating) return
        isTextGenerating = true
        viewModelScope.launch {
            try {
                val t0 = System.currentTimeMillis()
                val settleGuardMs = 300L
                PermissionRequester.requestNotificationPermission()
                if (!savePendingEditBeforeSubmit(article)) return@launch
                val stayInDetail = SettingsManager.paragraphSubmitStayInDetail == 1

                // Positional arguments, in order: article id, paragraph, selection start,
                // exclusive selection end, target index, trimmed rule, tendency, retry flag and
                // stay flag.
                val result = AppRepository.submitRegenerateText(
                    article.id,
                    textGenerateParagraphText,
                    textGenerateSelectionStart,
                    textGenerateSelectionEnd,
                    textGenerateTargetIndex,
                    requirement.trim(),
                    styleTendency,
                    textGenerateFromRetry,
                    stayInDetail
                )
                Log.d("ArticleDetailVM", "submitRegenerateText: result=${result::class.java.simpleName}")
                val elapsed = System.currentTimeMillis() - t0
                if (elapsed < settleGuardMs) delay(settleGuardMs - elapsed)

                when (result) {
                    is NetworkResult.Success -> {
                        exitAfterTextGenerateSubmit(4, stayInDetail)
                    }
                    is NetworkResult.ClientError -> errorMessage = result.message
                    is NetworkResult.ServerError -> errorMessage = (
                        if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("ArticleDetailVM", "submitRegenerateText: unexpected exception", e)
                errorMessage = e.message ?: "网络异常，请检查连接"
            } finally {
                isTextGenerating = false
            }
        }
    }

    private suspend fun exitAfterTextGenerateSubmit(opType: Int, stayInDetail: Boolean) {
        // Closes the dialog, waits dialogCloseSettleMs and clears any failure, then closes the
        // edit box before either waiting or navigating back.
        showTextGenerateDialog = false
        delay(dialogCloseSettleMs)
        paragraphFailure = null
        val paraText = textGenerateParagraphText
        // Only op type 4 locks a selection range: start and end are clamped and the exclusive end
        // becomes inclusive, so 3 and 7 give 3..6; an empty selection gives null.
        val range = if (opType == 4) {
            val s = textGenerateSelectionStart.coerceIn(0, paraText.length)
            val e = textGenerateSelectionEnd.coerceIn(s, paraText.length)
            if (e > s) IntRange(s, e - 1) else null
        } else null
        // The edit box is closed in both branches, after savePendingEditBeforeSubmit has saved its
        // content.
        cancelParagraphEdit()
        if (stayInDetail) {
            startAwaitingParagraphResult(opType, paraText, range, textGenerateTargetIndex)
        } else {
            navigateBackTrigger = navigateBackTrigger + 1
        }
    }

    /** 提取要点对话框最近载入的已保存文本，用于判断是否有改动 */
    internal var extractPointsDialogSavedText: String = ""

    /** 按提取类型保存的要点记录 */
    internal var extractPointsRecordsByType: Map<Int, ExtractPointsRecord> = emptyMap()

    /** 提交修改前若编辑器有未保存改动，先保存到服务器 */
    private suspend fun savePendingEditBeforeSubmit(old: GeneratedArticle): Boolean {
        // Returns true without saving when no edit is open, the text is unchanged, or the new text
        // is blank, so callers continue.
        if (!isParagraphEditActive || editingArticleContent == editingParagraphOriginal) return true
        val newContent = editingArticleContent
        if (newContent.isBlank()) return true
        val oldPara = editingParagraphOriginal
        val range = editTargetCharRange
        // 记录的位置仍对应原段落时按位置替换，否则替换第一个匹配
        val matchesRange = !range.isEmpty() && range.endInclusive < old.content.length &&
            old.content.regionMatches(range.first, oldPara, 0, oldPara.length, ignoreCase = false)
        // Same anchored-or-first-occurrence merge as confirmEditParagraph.
        val merged = if (matchesRange) {
            old.content.replaceRange(range.first, range.endInclusive + 1, newContent)
        } else {
            old.content.replaceFirst(oldPara, newContent)
        }
        return try {
            when (val result = AppRepository.updateArticleContent(old.id, merged)) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "savePendingEditBeforeSubmit: 编辑修改保存成功")
                    // The article is reloaded from the cache. Without a cache entry, a copy gets
                    // the server's modifiedAt, or the current time when that is 0.
                    article = AppRepository.getGeneratedArticleById(old.id)
                        ?: old.copy(
                            content = merged,
                            mtime = result.data.modifiedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                        )
                    // The saved text becomes the new original, so a second submit or an exit sees
                    // no unsaved change.
                    editingParagraphOriginal = newContent
                    // On the fallback path, the new start is the first occurrence of the new text
                    // in the merged body, which can be an earlier identical passage. If it is not
                    // found, the range becomes EMPTY.
                    val localStart = if (matchesRange) {
                        range.first
                    } else {
                        merged.indexOf(newContent)
                    }
                    // A start of 40 and a 10-character text give 40..49.
                    editTargetCharRange = if (localStart >= 0) {
                        localStart until localStart + newContent.length
                    } else {
                        IntRange.EMPTY
                    }
                    // History is recorded only when the body really changed, and mergeEdit is set
                    // when the editor was opened in merge mode.
                    if (merged != old.content) {
                        ParagraphHistoryRepository.recordSave(
                            articleId = old.id,
                            oldText = oldPara,
                            newText = newContent,
                            source = ParagraphVersion.SOURCE_MANUAL,
                            previousModifiedAt = old.mtime,
                            mergeEdit = editParagraphMode == "merge",
                            serverModifiedAt = result.data.modifiedAt,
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
        val content = paragraphToDelete
        // An empty target means no delete was requested, so nothing happens.
        if (content.isEmpty()) return
        val idx = paragraphToDeleteIndex
        // The dialog state is cleared before the delete starts; the delete's finally clears it
        // again.
        showDeleteParagraphDialog = false
        paragraphToDelete = ""
        paragraphToDeleteIndex = null
        deleteParagraph(content, idx)
    }

    // ---- 删除文章 ----

    fun requestDelete() {
        // Opening the delete dialog closes the more menu first.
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

    internal fun setDetailBodyFontSize(size: DetailFontSize) {
        // Ignored while switching is blocked or when the size is unchanged.
        if (!canSwitchDetailBodyFontSize || size.sp == detailBodyFontSize) return
        // The anchor is taken before the size changes, so it describes the layout at the old size;
        // with no provider it is null.
        pendingDetailFontAnchor = detailFontAnchorProvider?.invoke()
        detailBodyFontSize = size.sp
        // The new size is also written to SettingsManager.
        SettingsManager.detailFontSize = size.sp
    }

    /** 按双击顺序切换到下一档字号 */
    fun cycleDetailBodyFontSize() {
        // Maps the current sp back to a DetailFontSize and moves to the next size in double-tap
        // order.
        setDetailBodyFontSize(DetailFontSize.fromSp(detailBodyFontSize).nextByDoubleTap())
    }

    fun consumeDetailFontAnchor() {
        pendingDetailFontAnchor = null
    }

    // ---- 提取要点 ----

    fun openExtractPointsDialog() {
        // The menu closes even when there is no article to extract from.
        dismissMoreMenu()
        val current = article ?: return
        viewModelScope.launch {
            openExtractPointsDialog(current)
        }
    }

    internal fun applyExtractPointsRecord(record: ExtractPointsRecord?, fallbackType: Int) {
        // A null record shows the fallback type with empty text and time 0. The saved text equals
        // the shown text, so the dialog starts without changes.
        extractPointsDialogType = record?.extractType ?: fallbackType
        extractPointsDialogText = record?.points ?: ""
        extractPointsDialogSavedText = extractPointsDialogText
        extractPointsDialogHasPoints = extractPointsDialogText.isNotBlank()
        extractPointsDialogExtractedAt = record?.updatedAt ?: 0L
        extractPointsDialogDirty = false
    }

    fun dismissExtractPointsDialog() {
        if (isExtractingPoints) return
        extractPointsDialogDirty = false
        showExtractPointsDialog = false
    }

    fun updateExtractPointsDialogType(value: Int) {
        // Switching type is blocked during extraction, and picking the same type is ignored. A new
        // type loads its stored record, replacing any unsaved text.
        if (isExtractingPoints || value == extractPointsDialogType) return
        extractPointsDialogType = value
        applyExtractPointsRecord(extractPointsRecordsByType[value], value)
    }

    fun updateExtractPointsDialogText(value: String) {
        // Text over 1000 characters is rejected. dirty compares with the last loaded text, so
        // typing back to that text clears it.
        if (value.length > 1000) return
        extractPointsDialogText = value
        extractPointsDialogDirty = value != extractPointsDialogSavedText
    }

    // ---- 诊断报告 ----

    fun openDiagnoseDialog() {
        dismissMoreMenu()
        val current = article ?: return
        viewModelScope.launch {
            openDiagnoseDialog(current)
        }
    }

    fun dismissDiagnoseDialog() {
        // The dialog cannot close while a diagnosis runs.
        if (isDiagnosing) return
        showDiagnoseDialog = false
    }

    /**
     * Submitting from the dialog reopens the report afterwards; rediagnose passes false instead.
     */
    fun submitDiagnose() = launchDiagnose(reopenReport = true)

    private fun launchDiagnose(reopenReport: Boolean) {
        val current = article ?: return
        if (isDiagnosing) return
        // The report shown before this run is captured and handed to runDiagnose.
        val previousReport = diagnoseReport
        isDiagnosing = true
        viewModelScope.launch {
            runDiagnose(current, previousReport, reopenReport)
        }
    }

    fun dismissDiagnoseReport() {
        // Closing the report also drops the focused advice.
        if (isDiagnosing) return
        showDiagnoseReport = false
        diagnoseReportFocusAdvice = null
    }

    fun locateDiagnoseAdviceScopeItem(item: AdviceScopeItem) {
        val adviceText = adviceScopeItemText(item)
        val quote = parseAdviceScopeQuote(adviceText)
        // An advice whose text yields no quote cannot be located.
        if (quote == null) {
            toastMessage = "该建议没有可定位的原文"
            return
        }
        // The navigation list holds every report item with non-blank text and a parsable quote, in
        // report order. Only items with scope "single" allow generation.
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

    fun relocateDiagnoseAdviceQuote(quote: String) {
        // Relocating keeps the current advice, navigation and generate flag, and only moves to a
        // new quote.
        val state = diagnoseAdviceLocate ?: return
        val current = article ?: return
        // Locating is refused while the edit box is open.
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
        // The position is the item whose advice equals the trimmed advice, or -1 when absent; from
        // -1, a +1 step starts at index 0.
        diagnoseAdviceNavIndex = nav.indexOfFirst { it.advice == advice.trim() }
        // The report is hidden so that the body with the located quote is visible.
        showDiagnoseReport = false
        applyDiagnoseAdviceLocate(quote, advice, found, canGenerate)
    }


    /**
     * Increments on every apply, giving each located state a new requestId.
     */
    private var diagnoseAdviceLocateSeq = 0L

    /**
     * Fixed marker that buildFileExportContent appends after a blank line.
     */
    private val aiGeneratedMark: String = "\u5185\u5bb9\u7531 AI \u751f\u6210\uff0c\u6ce8\u610f\u8bc6\u522b"

    fun showAdjacentDiagnoseAdvice(delta: Int) {
        val a = article ?: return
        val nav = diagnoseAdviceNav
        // With fewer than two items there is nothing to step to.
        if (nav.size < 2) return
        // Steps in the direction of delta, skipping items whose quote no longer appears. From 2
        // with delta +1, if item 3 is not found and item 4 is, the position moves to 4; running
        // off the list shows a toast and keeps the current item.
        var i = diagnoseAdviceNavIndex + delta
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
        // The stored end is exclusive (last + 1). The new requestId makes a repeated locate of the
        // same quote a different value for observers.
        diagnoseAdviceLocateSeq++
        diagnoseAdviceLocate = DiagnoseAdviceLocate(
            paragraphIndex = loc.first,
            start = loc.second.first,
            end = loc.second.last + 1,
            quote = quote.trim(),
            advice = advice.trim(),
            canGenerate = canGenerate,
            requestId = diagnoseAdviceLocateSeq
        )
    }

    fun clearDiagnoseAdviceLocate() {
        diagnoseAdviceLocate = null
        diagnoseAdviceNav = emptyList()
        // -1 marks no current item in the navigation list.
        diagnoseAdviceNavIndex = -1
    }

    fun returnToDiagnoseReport() {
        // Without a report there is nothing to return to.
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
        // The located paragraph index must still exist in the current body.
        if (paraIdx !in paragraphs.indices) return

        // showParagraphRegenerate clears the advice flag and sets its own rule, so both are
        // overwritten afterwards, and the rule becomes the advice text without its numbering.
        showParagraphRegenerate(paragraphs[paraIdx], paragraphs, paraIdx)
        paragraphRegenerateExtraRule = stripAdviceNumbering(loc.advice)
        paragraphRegenerateFromAdvice = true
    }

    fun rediagnose() {
        launchDiagnose(reopenReport = false)
    }

    fun importToEssayLibrary() {
        showMoreMenu = false
        val a = article ?: return
        // A blank title falls back to the draft title for the essay library hand-off.
        ShareDataHolder.pendingTitle = a.title.ifBlank { a.draftTitle }
        // Whitespace-only content is handed over as an empty string.
        ShareDataHolder.pendingContent = a.content.ifBlank { "" }
    }

    fun openImportMaterialDialog() {
        dismissMoreMenu()
        // With no article the menu closes but the dialog does not open.
        if (article == null) return
        importMaterialError = null
        isImportingMaterial = false
        showImportMaterialDialog = true
    }

    fun dismissImportMaterialDialog() {
        // The dialog stays open while an import is running.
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
        // A blank title is replaced by a default title and cut to AppConstants.MAX_TITLE_LENGTH.
        // Content is cut to 5000 characters, so 6000 characters keep the first 5000.
        val trimmedTitle = title.trim()
            .ifBlank { "未命名资料" }
            .take(AppConstants.MAX_TITLE_LENGTH)
        val safeContent = trimmedContent.take(5000)

        isImportingMaterial = true
        importMaterialError = null
        viewModelScope.launch {
            submitImportMaterial(this@ArticleDetailViewModel, finalTitle = trimmedTitle, finalContent = safeContent)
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
        // Only materials bound to this article can be viewed; unknown ids do nothing.
        val material = articleMaterials.find { it.id == materialId } ?: return
        viewingMaterial = material
        showViewMaterialDialog = true

        // A material without content is fetched again through the article's material list; errors
        // are shown in place of the content.
        if (material.content.isBlank()) {
            isFetchingMaterialDetail = true
            viewModelScope.launch {
                // A non-numeric article id ends the load and clears the loading flag.
                val aid = article?.id?.toIntOrNull() ?: run {
                    isFetchingMaterialDetail = false
                    return@launch
                }
                when (val result = MaterialRepository.fetchMaterialsByArticleId(aid)) {
                    is NetworkResult.Success -> {
                        // If the fetched list lacks the id, the material without content stays
                        // shown.
                        val detail = result.data.find { it.id == materialId }
                        if (detail != null) {
                            viewingMaterial = detail
                        }
                    }

                    is NetworkResult.ClientError -> {
                        viewingMaterial = material.copy(content = "加载失败: ${result.message}")
                    }

                    is NetworkResult.ServerError -> {
                        val errMsg = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                        viewingMaterial = material.copy(content = errMsg)
                    }
                }
                isFetchingMaterialDetail = false
            }
        }
    }

    fun viewReferenceEssay(essayId: String) {
        // A non-numeric essay id does nothing.
        val intId = essayId.toIntOrNull() ?: return
        viewModelScope.launch {
            viewReferenceEssayDetail(sampleEssayId = essayId, sampleEssayIdInt = intId)
        }
    }

    fun confirmDelete() {
        val a = article ?: return
        // A delete in progress blocks new ones; errorMessage is cleared before the request.
        if (isDeleting) return
        isDeleting = true
        viewModelScope.launch {
            errorMessage = null
            when (val result = AppRepository.deleteGeneratedArticleFromNetwork(a.id)) {
                is NetworkResult.Success -> {
                    // On success the deleted version leaves versionList. After the dialog settles,
                    // the first remaining version is shown; with none left, the screen navigates
                    // back.
                    val remaining = versionList.filter { it.id.toString() != a.id }
                    versionList = remaining
                    showDeleteDialog = false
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
                    errorMessage = if (result.isNetworkError) {
                        "网络异常，请稍后重试"
                    } else {
                        "服务器异常: ${result.message}"
                    }
                }
            }
            isDeleting = false
        }
    }

    /** 获取文章文本 */
    fun buildArticleContent(): String {
        // A missing article or a blank body gives "".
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
        // Trailing whitespace is trimmed before the blank line and the mark, so "text\n\n\n"
        // becomes "text\n\n" followed by the mark.
        return body.trimEnd() + "\n\n" + aiGeneratedMark
    }

    fun buildShareContent(): String {
        val a = article ?: return ""
        val articleText = if (a.content.isNotBlank()) a.content else ""
        // The title falls back to the draft title, and a blank result is passed as "".
        val titleForShare = a.title.ifBlank { a.draftTitle }
        return buildShareText(
            title = titleForShare.takeIf { it.isNotBlank() } ?: "",
            content = articleText
        )
    }

    fun downloadFileName(format: ArticleFileFormat): String {
        val raw = article?.displayTitle().orEmpty()
        // Characters reserved in file names become spaces; the name is then trimmed, given a
        // default when blank and cut to 50 characters. "a/b:c" gives "a b c" plus the format
        // extension.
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
        val content = buildFileExportContent()
        if (content.isEmpty()) return
        // The file write runs on Dispatchers.IO, and a false result shows a failure toast. An
        // empty export writes nothing.
        viewModelScope.launch(Dispatchers.IO) {
            if (!writeArticleToFile(context = context, uri = uri, format = format, fileContent = content)) toastMessage = "下载失败"
        }
    }

}
