/*
 * Holds all UI state for the article detail screen as Compose snapshot state, so any composable
 * that reads one of these properties recomposes when its value changes. Most properties have a
 * private setter: the screen can read them, but only this class can write them. The state is
 * grouped by feature: loading, the whole-article regenerate dialog, point extraction, the
 * standards check with advice navigation, paragraph regenerate, insert, delete and history, edit
 * mode with undo and redo, text generation, awaiting paragraph results, and versions. A few fields
 * are plain properties or an atomic flag, so writing them never triggers recomposition.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.ralrazo.aiwriter.data.model.ExtractPointsRecord
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Extends ViewModel, so one instance holds this state for the screen's ViewModel scope and keeps
 * it across configuration changes.
 */
class ArticleDetailViewModel : ViewModel() {

    // 加载状态
    var isLoading by mutableStateOf(false)
        private set
    var isDetailLoaded by mutableStateOf(false)
        private set
    var hasLoadError by mutableStateOf(false)
        private set
    var isRefreshing by mutableStateOf(false)
        private set

    // 文章数据
    private var _article by mutableStateOf<Article?>(null)

    var profileName by mutableStateOf("")
        private set

    // 重生成弹窗状态
    var showRegenerateDialog by mutableStateOf(false)
        private set

    // 草稿/配置状态
    var regenerateDraftPoints by mutableStateOf("")
        private set
    var regenerateExtraRule by mutableStateOf("")
        private set
    /**
     * An integer code starting at 1, the same default as paragraphRegenerateStyleTendency and
     * textGenerateStyleTendency.
     */
    var regenerateStyleTendency by mutableStateOf<Int>(1)
        private set
    // 文章内容要求
    var regenerateContentScope by mutableStateOf<Int>(1)
        private set
    // 默认是否保留旧版本（来自 SettingsManager）
    var regenerateKeepVersion by mutableStateOf(SettingsManager.getDefaultKeepOldVersion() == 1)
        private set
    var regenerateDraftTitle by mutableStateOf("")
        private set
    var regenerateAdvancedExpanded by mutableStateOf(false)
        private set
    var regenerateKeyPointsExpanded by mutableStateOf(false)
        private set
    // 关键词/框架 联动选择
    var regenerateKeyPointsCoupled by mutableStateOf(false)
        private set
    // 关键词/框架 可视行数
    var regenerateKeyPointsVisualLines by mutableStateOf(1)
        private set
    // 是否正在重生成
    var isRegenerating by mutableStateOf(false)
        private set

    // 要点提取状态
    var isExtractingPoints by mutableStateOf(false)
        private set
    // 提取完成后更新关键词字段的事件，含 points + 原始 type
    data class ExtractedPointsEvent(val points: String, val type: Int, val id: Long = System.currentTimeMillis())
    /**
     * Null means no extraction result is waiting to be applied.
     */
    var extractedPointsEvent by mutableStateOf<ExtractedPointsEvent?>(null)
        private set
    // 重生成弹窗内的提取类型选择
    var regenerateExtractType by mutableStateOf(0)
        private set

    // 要点提取对话框
    var showExtractPointsDialog by mutableStateOf(false)
        private set
    var extractPointsDialogType by mutableStateOf(0)
        private set
    var extractPointsDialogText by mutableStateOf("")
        private set
    var extractPointsDialogHasPoints by mutableStateOf(false)
        private set
    // 本次打开期间是否被用户编辑过
    var extractPointsDialogDirty by mutableStateOf(false)
        private set
    // 本次打开时文本框初始化值
    private var extractPointsDialogSavedText: String = ""
    // 持久化的要点记录：按 type 索引
    var extractPointsRecordsByType: Map<Int, ExtractPointsRecord> = emptyMap()
        private set
    // 当前 dialog 对应记录的提取时间；0 表示尚无提取时间
    var extractPointsDialogExtractedAt by mutableStateOf(0L)
        private set
    // 自由创作模式的初始文本
    var pendingFreeWritingPoints by mutableStateOf<String?>(null)
        private set

    // 智能标准检查状态
    var showDiagnoseDialog by mutableStateOf(false)
        private set
    var isDiagnosing by mutableStateOf(false)
        private set
    var diagnoseReport by mutableStateOf<String?>(null)
        private set
    // 诊断报告生成时间
    var diagnoseReportTime by mutableStateOf<Long>(0L)
        private set
    // 标准检查报告是否显示
    var showDiagnoseReport by mutableStateOf(false)
        private set
    // 定位建议：Pair(文本片段, 唯一ID)
    var diagnoseAdviceLocate by mutableStateOf<Pair<String, Long>?>(null)
        private set

    // ==================== 标准检查建议列表 + 上一条/下一条 ====================
    data class DiagnoseAdviceEntry(
        val index: Int,
        val type: String,
        val text: String,
        val relatedKeywords: String = ""
    )
    // 当前标准检查报告中的全部建议
    var diagnoseAdviceNav by mutableStateOf<List<DiagnoseAdviceEntry>>(emptyList())
        private set
    // 当前定位到的建议索引，-1 表示未定位
    var diagnoseAdviceNavIndex by mutableStateOf(-1)
        private set
    // 从标准检查报告跳转时使用的焦点建议
    var diagnoseReportFocusAdvice by mutableStateOf<DiagnoseAdviceEntry?>(null)
        private set

    // 参考散文选择弹窗
    var showRegenerateEssayPicker by mutableStateOf(false)
        private set
    // 已选择的参考散文 ID 和标题列表
    var regenerateSelectedEssayIds by mutableStateOf<List<Long>>(emptyList())
        private set
    var regenerateSelectedEssayTitles by mutableStateOf<List<String>>(emptyList())
        private set
    // 重生成是否已选"无参考"
    var regenerateNoReference by mutableStateOf(false)
        private set
    // 重生成的人设原则选择
    var regenerateSelectedProfileId by mutableStateOf<Long?>(null)
        private set
    // 关联资料选中 ID 集合
    val regenerateSelectedMaterialIds = mutableStateListOf<String>()
    // 本文章关联的资料列表
    var regenerateMaterials by mutableStateOf<List<ArticleMaterialItem>>(emptyList())
        private set
    // 关联资料使用方式
    var regenerateMaterialUsageMode by mutableStateOf(0)
        private set

    // 段落再生成对话框
    var showParagraphRegenerateDialog by mutableStateOf(false)
        private set
    var paragraphRegenerateContent by mutableStateOf("")
        private set
    var paragraphRegenerateAllTexts by mutableStateOf<List<String>>(emptyList())
        private set
    var paragraphRegenerateCurrentIndex by mutableStateOf(0)
        private set
    var paragraphRegenerateStyleTendency by mutableStateOf<Int>(1)
        private set
    var paragraphRegenerateExtraRule by mutableStateOf("")
        private set
    // 重生成模式
    var paragraphRegenerateMode by mutableStateOf("normal")
        private set
    var isParagraphRegenerating by mutableStateOf(false)
        private set

    // 段落插入模式状态
    var isInsertParagraphMode by mutableStateOf(false)
        private set
    // 聚焦参考的段落索引；-1 表示无聚焦
    var insertFocusParagraphIndex by mutableStateOf(-1)
        private set
    var insertParagraphPosition by mutableStateOf(0)
        private set

    /** 段落插入时的旧内容 */
    private var insertParagraphOldContent: String = ""

    /** 扩充参考内容 */
    var insertParagraphReferenceText by mutableStateOf("")
        private set

    // 段落再生成对话框关联资料
    var articleMaterials by mutableStateOf<List<ArticleMaterialItem>>(emptyList())
        private set
    // 选中的资料 fingerprint 列表
    var articleMaterialIds by mutableStateOf<List<String>>(emptyList())
        private set
    var regenMaterialDropdownExpanded by mutableStateOf(false)
        private set

    // 段落提示开关
    var showParagraphHint by mutableStateOf(true)
        private set
    // 手势提示开关
    var showGestureHint by mutableStateOf(false)
        private set

    // 上次段落哈希和段落规则
    var lastParagraphHash: String = ""
        private set
    var lastParagraphExtraRule: String = ""
        private set

    // ========== 段落操作挂起状态 ==========
    var hasPendingParagraph by mutableStateOf(false)
        private set
    var pendingOpType by mutableStateOf(1)
        private set
    /** 段落操作开始前的旧段落内容 */
    var pendingOldContent by mutableStateOf("")
        private set
    /** 段落操作开始前的段落索引 */
    var pendingParagraphIndex by mutableStateOf<Int?>(null)
        private set
    /** 段落插入模式下"聚焦参考"的前一段落原文 */
    var pendingInsertAnchor by mutableStateOf("")
        private set
    /** 新段落在文档中的字符范围 [start, endExclusive)。 */
    var pendingNewFragmentRange by mutableStateOf<IntRange?>(null)
        private set
    /** 段落操作发起时旧文章的段落替换范围 */
    var pendingOldSelectionRange by mutableStateOf<IntRange?>(null)
        private set

    // ========== 段落操作新态 ==========
    /** 操作后的新段落内容 */
    var pendingNewContent by mutableStateOf("")
        private set
    /** 旧文整段快照 */
    var pendingDiffBaseline by mutableStateOf<String?>(null)
        private set
    /** 正在应用段落操作结果 */
    var isApplyingParagraph by mutableStateOf(false)
        private set
    /** 正在丢弃段落操作结果 */
    var isDiscardingParagraph by mutableStateOf(false)
        private set
    var isDeletingParagraph by mutableStateOf(false)
        private set

    // ========== 删除指定段落 ==========
    var showDeleteParagraphDialog by mutableStateOf(false)
        private set
    var paragraphToDelete by mutableStateOf("") // 要删除的段落内容
        private set

    // ========== 段落历史 ==========
    var showParagraphHistoryDialog by mutableStateOf(false)
        private set
    var paragraphHistoryVersions by mutableStateOf<List<ParagraphHistoryEntry>>(emptyList())
        private set
    var paragraphHistoryIndex by mutableStateOf(0)
        private set
    var isParagraphHistoryLoading by mutableStateOf(false)
        private set
    var showRestoreParagraphHistoryConfirm by mutableStateOf(false)
        private set
    var paragraphHistoryRestoreContent by mutableStateOf("") // 待恢复的段落内容
        private set
    var isRestoringParagraphHistoryVersion by mutableStateOf(false)
        private set
    /** 段落历史对话框打开时的原文 */
    var paragraphHistorySourceText: String = ""
        private set
    /** 段落历史对话框对应的哈希 */
    var paragraphHistoryGroupKey: String = ""
        private set

    // ========== 编辑模式 ==========

    var isParagraphEditActive by mutableStateOf(false)
        private set                // 是否处于编辑模式
    var editParagraphMode by mutableStateOf("normal")
        private set
    var editParagraphValue by mutableStateOf(TextFieldValue(""))
        private set
    /** 左侧边距区域点击坐标 */
    var editorLeftMarginTap by mutableStateOf<Pair<Float, Float>?>(null)
        private set

    /**
     * 编辑撤回栈
     */
    val editUndoStack = mutableStateListOf<String>()

    /**
     * 恢复重做栈
     */
    val editRedoStack = mutableStateListOf<String>()

    /** 编辑历史栈上限 */
    private val maxEditHistorySize = 200
    /**
     * 编辑操作目标段落索引。
     */
    private var editTargetParagraphIndices by mutableStateOf<List<Int>>(emptyList())

    /**
     * 编辑起始时的内容快照。
     */
    private var editingBaseContent by mutableStateOf("")

    /**
     * 编辑目标段落字符范围。
     */
    var editTargetCharRange: IntRange = IntRange.EMPTY

    var savedParagraphHighlightText by mutableStateOf("")
        private set

    /**
     * 保留段落高亮索引
     */
    var savedParagraphHighlightIndex by mutableStateOf<Int?>(null)
        private set
    /**
     * Recomputed only when savedParagraphHighlightIndex changes. For example, an index of 3 gives
     * [3], and null gives an empty list.
     */
    val savedParagraphHighlightIndices by derivedStateOf {
        savedParagraphHighlightIndex?.let { listOf(it) } ?: emptyList()
    }

    private var editingParagraphOriginal by mutableStateOf("")
        private set
    var editingArticleContent by mutableStateOf("")
        private set
    var isEditingParagraph by mutableStateOf(false)
        private set  // 编辑 API 请求中
    var showExitEditConfirmDialog by mutableStateOf(false)
        private set // 退出编辑模式确认弹窗

    // ========== 文本生成弹窗 ==========
    var showTextGenerateDialog by mutableStateOf(false)
        private set
    var textGenerateMode by mutableStateOf("insert")
        private set
    var textGenerateParagraphText by mutableStateOf("")
        private set        // 段落文本
    var textGenerateCursorOffset by mutableStateOf(0)
        private set
    var textGenerateSelectionStart by mutableStateOf(0)
        private set
    var textGenerateSelectionEnd by mutableStateOf(0)
        private set
    var textGenerateExtraRule by mutableStateOf("")
        private set
    var textGenerateStyleTendency by mutableStateOf<Int>(1)
        private set
    var isTextGenerating by mutableStateOf(false)
        private set

    // ========== 段落操作结果 ==========
    var pendingResolved by mutableStateOf(false)
        private set
    var paragraphFailure by mutableStateOf<String?>(null)
        private set
    // 服务端仍在处理中，前端等待结果到达
    var isAwaitingParagraphResult by mutableStateOf(false)
        private set
    var awaitingParagraphTargetText by mutableStateOf("")
        private set
    var awaitingParagraphIndex by mutableStateOf<Int?>(null)
        private set
    var awaitingParagraphOpType by mutableStateOf(3)
        private set
    var awaitingParagraphSelectionRange by mutableStateOf<IntRange?>(null)
        private set
    // 等待段落结果的超时与兜底间隔（毫秒）
    private val awaitingTimeoutMs = 120000L
    private val awaitingFallbackIntervalMs = 7000L
    private val dialogCloseSettleMs = 48L
    /**
     * An Int counter starting at 0. Writing the same value again would not notify readers, so each
     * signal needs a new value.
     */
    var awaitingResultSettledTick by mutableStateOf(0)
        private set

    // 正文字号（来自 SettingsManager）
    var detailBodyFontSize by mutableStateOf(SettingsManager.getDetailFontSize())
        private set
    /**
     * Typed as Any?, so readers must check or cast the anchor themselves. Null means no anchor is
     * pending.
     */
    var pendingDetailFontAnchor by mutableStateOf<Any?>(null)
        private set
    /**
     * Starts at Idle, before any paragraph animation has run.
     */
    var paragraphAnimPhase by mutableStateOf(ParagraphAnimPhase.Idle)
        private set

    // 删除与更多菜单
    var isDeleting by mutableStateOf(false)
        private set
    var showDeleteDialog by mutableStateOf(false)
        private set
    var showMoreMenu by mutableStateOf(false)
        private set
    var moreMenuAnchorX by mutableStateOf(0f)
        private set

    // 查看散文/资料
    var showViewEssayDialog by mutableStateOf(false)
        private set
    /**
     * Untyped holders. Code that shows the essay or material must cast them, and null means
     * nothing is being viewed.
     */
    var viewingEssay by mutableStateOf<Any?>(null)
        private set
    var isFetchingEssayDetail by mutableStateOf(false)
        private set
    var showViewMaterialDialog by mutableStateOf(false)
        private set
    var viewingMaterial by mutableStateOf<Any?>(null)
        private set
    var isFetchingMaterialDetail by mutableStateOf(false)
        private set
    var showImportMaterialDialog by mutableStateOf(false)
        private set
    var isImportingMaterial by mutableStateOf(false)
        private set
    var importMaterialError by mutableStateOf<String?>(null)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set
    var toastMessage by mutableStateOf<String?>(null)
        private set

    // 版本管理相关 State
    var versionList by mutableStateOf<List<Article>>(emptyList())
        private set
    /**
     * An Int id that starts at 0, before any version is chosen.
     */
    var selectedVersionId by mutableStateOf(0)
        private set
    var isLoadingVersions by mutableStateOf(false)
        private set
    var isSwitchingVersion by mutableStateOf(false)
        private set

    /**
     * Private snapshot state, so only this class can flip it, though composables reading it still
     * recompose.
     */
    private var versionDataReady by mutableStateOf(false)
    /**
     * An atomic flag, not Compose state. It can be tested and set from any thread, and
     * compareAndSet(false, true) succeeds for only one caller.
     */
    private val versionsFetchDispatched = AtomicBoolean(false)

    /**
     * A counter starting at 0. Each change to a new value is a distinct signal that readers can
     * observe.
     */
    var navigateBackTrigger by mutableStateOf(0)
        private set

    /**
     * A private, fixed string written with Unicode escapes. It is not state, so it never changes
     * at runtime.
     */
    private val aiGeneratedMark = "\u5185\u5bb9\u7531 AI \u751f\u6210\uff0c\u6ce8\u610f\u8bc6\u522b"
}
