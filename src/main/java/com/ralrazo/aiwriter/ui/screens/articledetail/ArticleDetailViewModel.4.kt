package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.util.ParagraphSplitter

/**
 * Screen state lives in Compose snapshot state, so reads during composition recompose when a value
 * changes. Internal setters let code in this module write directly; private setters keep writes
 * inside this class.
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
         * Only code in this module can assign. A null value clears the article and skips
         * normalization.
         */
        internal set(value) {
            _article = value?.let {
                // Content is stored with one newline form, so every reader of article.content sees
                // the same line endings.
                val normalized = ParagraphSplitter.normalizeNewlines(it.content)
                // If the content is already normalized, the same instance is kept and no copy is
                // allocated for that assignment.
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
    var pendingFreeWritingPoints by mutableStateOf("")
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
        private set
    /** 诊断建议导航列表 */
    internal var diagnoseAdviceNav by mutableStateOf<List<DiagnoseAdviceNavItem>>(emptyList())
        private set
    /** 建议导航当前定位索引 */
    internal var diagnoseAdviceNavIndex by mutableStateOf(0)
        /**
         * Starts at 0 even while diagnoseAdviceNav is empty, so check the list bounds before
         * indexing it.
         */
        private set
    /** 诊断报告中要聚焦并高亮的建议文本 */
    var diagnoseReportFocusAdvice by mutableStateOf("")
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
    var regenerateSelectedProfileId by mutableStateOf("me")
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
         * Starts at -1, outside any valid list index, until a focus paragraph is set.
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

    /**
     * The dropdown flag has a private setter, so code outside this class can only change it
     * through this method.
     */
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

}
