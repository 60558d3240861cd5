/*
 * Keeps the Compose-observable state behind an article detail screen: loading and error flags,
 * drafts for whole-article regeneration, point extraction, diagnosis reports, paragraph
 * regenerate, insert, edit, delete and history flows, text generation, pending results awaiting
 * apply, and the version list. Most fields are backed by mutableStateOf, so a write triggers
 * recomposition of composables that read them. Public fields with private setters can be read by
 * the UI but changed only by members of this class. Plain Kotlin fields hold bookkeeping that the
 * UI does not observe, so writing them never triggers recomposition.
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.ranges.IntRange
import kotlinx.coroutines.Job

/**
 * As a ViewModel subclass, this state outlives configuration changes of the screen that owns it,
 * so drafts and dialog flags persist across rotation.
 */
class ArticleDetailViewModel : ViewModel() {
    /**
     * Starts true and isDetailLoaded starts false, so the first frame shows the loading state
     * before any detail is loaded.
     */
    var isLoading by mutableStateOf(true)
    var isDetailLoaded by mutableStateOf(false)
    var hasLoadError by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    /**
     * Private backing state that stays null until an article is assigned.
     */
    private var _article by mutableStateOf<ArticleAggregate?>(null)

    var profileName by mutableStateOf("")

    // 重新生成文章弹窗
    var showRegenerateDialog by mutableStateOf(false)
    /**
     * Every regenerate draft field starts empty, so an unopened dialog has no carried-over input.
     */
    var regenerateDraftPoints by mutableStateOf("")
    var regenerateExtraRule by mutableStateOf("")
    var regenerateStyleTendency by mutableStateOf("")
    var regenerateContentScope by mutableStateOf("")
    var regenerateKeepVersion by mutableStateOf("")
    // 「标题」输入框草稿
    var regenerateDraftTitle by mutableStateOf("")
    var regenerateAdvancedExpanded by mutableStateOf(false)
    // 「写作要点/大纲」框展开状态
    var regenerateKeyPointsExpanded by mutableStateOf(false)
    /**
     * Defaults to coupled, while the visual line count below starts at zero.
     */
    var regenerateKeyPointsCoupled by mutableStateOf(true)
    var regenerateKeyPointsVisualLines by mutableStateOf(0)
    /**
     * A plain Boolean rather than state, so setting it does not recompose anything. It is read
     * only by code inside this class.
     */
    private var regenerateKeyPointsManuallyAdjusted: Boolean = false
    var isRegenerating by mutableStateOf(false)

    // 提取写作内容 loading
    var isExtractingPoints by mutableStateOf(false)
        private set
    // 写作内容提取结果：非 null 即表示本次有可应用的事件
    var extractedPointsEvent by mutableStateOf<ExtractedPointsEvent?>(null)
        private set
    /**
     * Starts as an empty string rather than null, unlike extractPointsDialogType below.
     */
    var regenerateExtractType by mutableStateOf("")
        private set

    // 查看/编辑提取结果的弹窗
    var showExtractPointsDialog by mutableStateOf(false)
        private set
    var extractPointsDialogType by mutableStateOf<String?>(null)
        private set
    /**
     * The dialog's text, points flag and dirty flag are private state, visible to composables only
     * through members of this class.
     */
    private var extractPointsDialogText by mutableStateOf("")
    private var extractPointsDialogHasPoints by mutableStateOf(false)
    private var extractPointsDialogDirty by mutableStateOf(false)
    /**
     * Not observable. Null means no saved text is recorded, which is distinct from a saved empty
     * string.
     */
    private var extractPointsDialogSavedText: String? = null
    /**
     * Keyed by Int with nullable values. A key mapped to null and an absent key both give null
     * from get, and only containsKey tells them apart.
     */
    private var extractPointsRecordsByType: Map<Int, ExtractPointsRecord?> = emptyMap()
    var extractPointsDialogExtractedAt by mutableStateOf<Long?>(null)
        private set

    /**
     * Private nullable state, where null means no free-writing points are pending.
     */
    private var pendingFreeWritingPoints by mutableStateOf<String?>(null)

    // 诊断弹窗与报告
    var showDiagnoseDialog by mutableStateOf(false)
        private set
    var isDiagnosing by mutableStateOf(false)
        private set
    var diagnoseReport by mutableStateOf<String?>(null)
        private set
    var diagnoseReportTime by mutableStateOf<Long?>(null)
        private set
    // 查看诊断报告弹窗
    var showDiagnoseReport by mutableStateOf(false)
        private set
    /**
     * Plain Long starting at 0. Changing it alone causes no recomposition. Only assigning
     * diagnoseAdviceLocate does.
     */
    private var diagnoseAdviceLocateSeq: Long = 0L

    var diagnoseAdviceLocate by mutableStateOf<DiagnoseAdviceLocateEvent?>(null)
        private set
    var diagnoseAdviceNav by mutableStateOf<DiagnoseAdviceNav?>(null)
        private set
    var diagnoseAdviceNavIndex by mutableStateOf(0)
        private set
    var diagnoseReportFocusAdvice by mutableStateOf<String?>(null)
        private set

    // 重新生成的参考文章/生成人设
    var showRegenerateEssayPicker by mutableStateOf(false)
        private set
    /**
     * Ids and titles are held as read-only Lists in state, so a change must assign a new list.
     * Assigning a list equal to the current one does not notify readers.
     */
    var regenerateSelectedEssayIds by mutableStateOf<List<Int>>(emptyList())
        private set
    var regenerateSelectedEssayTitles by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Starts true while the selected ids are empty, so the initial state means no reference essay.
     */
    var regenerateNoReference by mutableStateOf(true)
        private set
    /**
     * Null means no profile is selected.
     */
    var regenerateSelectedProfileId by mutableStateOf<Int?>(null)
        private set
    /**
     * Plain Int fields that start at 0 and are not observed by the UI.
     */
    private var regenerateSystemArticleId: Int = 0
    private var regenerateSystemProfileId: Int = 0

    // 重新生成所用材料
    private val regenerateSelectedMaterialIds = mutableStateListOf<String>()
    var regenerateMaterials by mutableStateOf<List<MaterialEntity>>(emptyList())
        private set
    /**
     * Defaults to MaterialUsageMode.REFERENCE.
     */
    var regenerateMaterialUsageMode by mutableStateOf(MaterialUsageMode.REFERENCE)
        private set

    // 段落级重生成
    var showParagraphRegenerateDialog by mutableStateOf(false)
        private set
    var paragraphRegenerateContent by mutableStateOf("")
        private set
    var paragraphRegenerateAllTexts by mutableStateOf<List<String>?>(null)
        private set
    var paragraphRegenerateCurrentIndex by mutableStateOf<Int?>(null)
        private set
    var paragraphRegenerateStyleTendency by mutableStateOf("")
        private set
    var paragraphRegenerateExtraRule by mutableStateOf("")
        private set
    /**
     * A string mode that defaults to "last" rather than an enum value.
     */
    var paragraphRegenerateMode by mutableStateOf("last")
        private set
    var isParagraphRegenerating by mutableStateOf(false)
        private set
    /**
     * These target, origin and last-used values are plain fields, so they persist between dialog
     * openings without causing recomposition.
     */
    private var paragraphRegenerateTargetIndex: Int? = null
    private var paragraphRegenerateFromAdvice: Boolean = false
    private var paragraphRegenerateFromRetry: Boolean = false
    private var lastParagraphStyleTendency: Int? = null

    // 插入段落模式
    var isInsertParagraphMode by mutableStateOf(false)
        private set
    private var insertParagraphAnchorIndex: Int? = null
    private var insertParagraphFromRetry: Boolean = false
    /**
     * The focus index and position are private state, while the anchor, retry flag and old content
     * beside them are plain fields.
     */
    private var insertFocusParagraphIndex by mutableStateOf<Int?>(null)
    private var insertParagraphPosition by mutableStateOf<Int?>(null)
    private var insertParagraphOldContent: String? = null
    var insertParagraphReferenceText by mutableStateOf<String?>(null)
        private set

    // 文章材料
    private var articleMaterials by mutableStateOf<List<MaterialEntity>>(emptyList())
    private var articleMaterialIds by mutableStateOf<List<String>>(emptyList())

    /**
     * Private state, so only members of this class can open or close the dropdown.
     */
    private var regenMaterialDropdownExpanded by mutableStateOf(false)

    // 段落操作引导提示气泡
    var showParagraphHint by mutableStateOf(false)
        private set

    // 编辑模式下「长按左边距」提示气泡
    var showGestureHint by mutableStateOf(false)
        private set

    // 上次判定的段落 hash
    private var lastParagraphHash: String? = null

    // 用户上次重写时填写的额外要求
    private var lastParagraphExtraRule: String? = null

    // 待应用的段落操作结果
    var hasPendingParagraph by mutableStateOf(false)
        private set
    var pendingOpType by mutableStateOf<String?>(null)
        private set
    var pendingOldContent by mutableStateOf<String?>(null)
        private set
    var pendingParagraphIndex by mutableStateOf<Int?>(null)
        private set
    var pendingInsertAnchor by mutableStateOf<Int?>(null)
        private set
    /**
     * Both ranges are nullable IntRanges. Null means no range is known for the new fragment or the
     * old selection.
     */
    var pendingNewFragmentRange by mutableStateOf<IntRange?>(null)
        private set
    var pendingOldSelectionRange by mutableStateOf<IntRange?>(null)
        private set
    // 暂存 AI 生成的段落结果，等待用户点击「应用」后再正式写入
    var pendingNewContent by mutableStateOf<String?>(null)
        private set
    /**
     * Starts at PendingDiffBaseline.PREVIEW.
     */
    var pendingDiffBaseline by mutableStateOf(PendingDiffBaseline.PREVIEW)
        private set
    /**
     * Plain Long starting at 0, kept next to the pending result but outside Compose state.
     */
    private var pendingParagraphServerMtime: Long = 0L
    var isApplyingParagraph by mutableStateOf(false)
        private set
    var isDiscardingParagraph by mutableStateOf(false)
        private set
    var isDeletingParagraph by mutableStateOf(false)
        private set
    // 删除段落二次确认弹窗
    var showDeleteParagraphDialog by mutableStateOf(false)
        private set
    private var paragraphToDelete by mutableStateOf<String?>(null)
    /**
     * The index is a plain field, while the paragraph text on the line above is state.
     */
    private var paragraphToDeleteIndex: Int? = null

    // 段落历史版本对比弹窗状态
    var showParagraphHistoryDialog by mutableStateOf(false)
        private set
    var paragraphHistoryVersions by mutableStateOf<List<ParagraphHistoryItem>?>(null)
        private set
    var paragraphHistoryIndex by mutableStateOf(0)
        private set
    var isParagraphHistoryLoading by mutableStateOf(false)
        private set

    // 历史版本回滚二次确认弹窗状态
    var showRestoreParagraphHistoryConfirm by mutableStateOf(false)
        private set
    var paragraphHistoryRestoreContent by mutableStateOf<String?>(null)
        private set
    var isRestoringParagraphHistoryVersion by mutableStateOf(false)
        private set

    /**
     * The history source, group key, request counter and index are all plain fields. The counter
     * starts at 0.
     */
    private var paragraphHistorySourceText: String? = null
    private var paragraphHistoryGroupKey: String? = null
    private var paragraphHistoryRequestSeq: Int = 0
    private var paragraphHistorySourceIndex: Int? = null

    // 段落编辑
    var isParagraphEditActive by mutableStateOf(false)
        private set
    var editParagraphMode by mutableStateOf<ParagraphEditMode?>(null)
        private set
    var editParagraphValue by mutableStateOf("")
        private set

    var editorLeftMarginTap by mutableStateOf<LeftMarginTapEvent?>(null)
        private set
    // 撤销 / 重做栈
    internal val editUndoStack = mutableStateListOf<TextFieldValue>()
    internal val editRedoStack = mutableStateListOf<TextFieldValue>()
    /**
     * The history depth is fixed at 20 entries as a constant.
     */
    private val maxEditHistorySize = 20
    /**
     * Starts as an empty set, meaning no paragraph is targeted.
     */
    var editTargetParagraphIndices by mutableStateOf<Set<Int>>(emptySet())
        private set
    var editingBaseContent by mutableStateOf<String?>(null)
        private set
    // 编辑目标段落的字符范围；null 表示无法确定
    private var editTargetCharRange: IntRange? = null
    private var savedParagraphHighlightText by mutableStateOf<String?>(null)
    private var savedParagraphHighlightIndex by mutableStateOf<Int?>(null)
    // 由已保存的高亮段落下标派生
    val savedParagraphHighlightIndices by derivedStateOf {
        savedParagraphHighlightIndex?.let { setOf(it) } ?: emptySet()
    }
    private var editingParagraphOriginal by mutableStateOf<String?>(null)
    private var editingArticleContent by mutableStateOf<String?>(null)
    var isEditingParagraph by mutableStateOf(false)
        private set
    var showExitEditConfirmDialog by mutableStateOf(false)
        private set

    // 「文本生成」弹窗状态
    var showTextGenerateDialog by mutableStateOf(false)
        private set
    var textGenerateMode by mutableStateOf<TextGenerateMode?>(null)
        private set
    var textGenerateParagraphText by mutableStateOf("")
        private set

    // 段落内光标偏移；null 表示段落模式
    var textGenerateCursorOffset by mutableStateOf<Int?>(null)
        private set

    // 选区模式的起止字符位置
    var textGenerateSelectionStart by mutableStateOf<Int?>(null)
        private set
    var textGenerateSelectionEnd by mutableStateOf<Int?>(null)
        private set
    var textGenerateExtraRule by mutableStateOf("")
        private set
    var textGenerateStyleTendency by mutableStateOf("")
        private set
    private var isTextGenerating by mutableStateOf(false)
    /**
     * The retry flag, target index and pending offset and range are plain fields, not observed by
     * the UI.
     */
    private var textGenerateFromRetry: Boolean = false
    private var textGenerateTargetIndex: Int? = null
    private var pendingTextOffset: Int? = null
    private var pendingTextRangeStart: Int? = null
    private var pendingTextRangeEnd: Int? = null

    /**
     * Starts true, so nothing is pending before any paragraph operation runs.
     */
    private var pendingResolved by mutableStateOf(true)

    // 段落操作失败信息；非 null 时弹窗
    var paragraphFailure by mutableStateOf<ParagraphFailureInfo?>(null)
        private set

    // 段落操作等待服务端结果的状态
    private var isAwaitingParagraphResult by mutableStateOf(false)
    /**
     * The target text starts as an empty string, while the index, op type and selection range
     * below start as null.
     */
    private var awaitingParagraphTargetText by mutableStateOf("")
    private var awaitingParagraphIndex by mutableStateOf<Int?>(null)
    private var awaitingParagraphOpType by mutableStateOf<String?>(null)
    private var awaitingParagraphSelectionRange by mutableStateOf<IntRange?>(null)
    /**
     * Nullable Job references. Null means no job of that kind is being tracked.
     */
    private var awaitingFallbackJob: Job? = null
    private var awaitingTickJob: Job? = null
    private var awaitingStartAt: Long = 0L
    private var abandonedFailure: ParagraphFailureInfo? = null

    private val awaitingTimeoutMs: Long = 0L
    private val awaitingFallbackIntervalMs: Long = 0L
    private val dialogCloseSettleMs: Long = 0L

    /**
     * Observable Long starting at 0. Assigning a different value is what makes readers recompose.
     */
    private var awaitingResultSettledTick by mutableStateOf(0L)

    // 正文字号
    private var detailBodyFontSize by mutableStateOf<Float?>(null)
    private var pendingDetailFontAnchor by mutableStateOf<DetailFontAnchor?>(null)

    private var paragraphAnimPhase by mutableStateOf(0)

    /**
     * Nullable function held in a plain field. Replacing it causes no recomposition.
     */
    private var detailFontAnchorProvider: (() -> DetailFontAnchor)? = null

    private var isDeleting by mutableStateOf(false)

    // 删除确认弹窗
    private var showDeleteDialog by mutableStateOf(false)

    // "更多"菜单
    private var showMoreMenu by mutableStateOf(false)
    /**
     * The anchor x starts at 0f, stored as a Float.
     */
    private var moreMenuAnchorX by mutableStateOf(0f)

    // 查看笔记弹窗
    var showViewEssayDialog by mutableStateOf(false)
        private set
    var viewingEssay by mutableStateOf<Essay?>(null)
        private set
    var isFetchingEssayDetail by mutableStateOf(false)
        private set

    // 查看参考资料弹窗
    var showViewMaterialDialog by mutableStateOf(false)
        private set
    var viewingMaterial by mutableStateOf<MaterialEntity?>(null)
        private set
    var isFetchingMaterialDetail by mutableStateOf(false)
        private set

    // 追加引用资料弹窗
    var showImportMaterialDialog by mutableStateOf(false)
        private set
    var isImportingMaterial by mutableStateOf(false)
        private set
    var importMaterialError by mutableStateOf<String?>(null)
        private set

    /**
     * The error and toast messages are private nullable state. Null means nothing to show.
     */
    private var errorMessage by mutableStateOf<String?>(null)

    // 一次性 toast 消息
    private var toastMessage by mutableStateOf<String?>(null)

    // 文章版本列表
    var versionList by mutableStateOf<List<ArticleVerEntity>>(emptyList())
        private set
    /**
     * Null means no version is selected.
     */
    var selectedVersionId by mutableStateOf<Int?>(null)
        private set

    var isLoadingVersions by mutableStateOf(false)
        private set
    var isSwitchingVersion by mutableStateOf(false)
        private set
    /**
     * Private state that starts false until version data is marked ready.
     */
    private var versionDataReady by mutableStateOf(false)
    // 保证版本列表只拉取一次
    private val versionsFetchDispatched = AtomicBoolean(false)

    /**
     * Null means no back navigation has been requested. A non-null value carries the related
     * version entity.
     */
    var navigateBackTrigger by mutableStateOf<ArticleVerEntity?>(null)
        private set

    private val aiGeneratedMark = "<ai generated>"
}
