package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class ArticleDetailViewModel : ViewModel() {

    // ─── 整体状态 ─────────────────────────────────────────────────────────────
    var showViewEssayDialog by mutableStateOf(false)
        private set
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
    var versionList by mutableStateOf<List<ArticleVersionResponse>?>(null)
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
    /** 重生稿件：已选素材 ID（多选） */
    val regenerateSelectedMaterialIds = mutableStateListOf<String>()

    // 单段落状态
    private var pendingTextOffset: Int? = null
    private var pendingTextRangeStart: Int? = null
    private var pendingTextRangeEnd: Int? = null
    private var lastParagraphHash: String = ""
    private var lastParagraphExtraRule: String = ""
    private var lastParagraphStyleTendency: Int? = null
    /** 已放弃的段落写入失败 */
    private var abandonedFailure: ParagraphFailureInfo? = null

    /** 解析风格档案名称：文章自带名称为空时，依次从风格档案和最近生成的文章中查找 */
    internal fun resolveProfileName(article: GeneratedArticle?, articleId: String): String {
        if (article == null) return ""
        // A blank name falls back to the style profile, then the recent-articles list, and finally
        // an empty string.
        return article.profileName.ifBlank {
            AppRepository.getStyleProfileById(article.profileId)?.name
                ?: AppRepository.getRecentGeneratedArticles().firstOrNull { it.id == articleId }?.profileName
                ?: ""
        }
    }

    // ─── 页面初始化（通过路由参数接收文章信息） ─────────────────────────
    fun init(articleId: String) {
        // A failed notification cancel is ignored so page setup continues.
        try {
            NotificationHelper.cancelArticleReadyNotification(articleId)
        } catch (e: Exception) {
        }
        // 进入页面时清理插入段落的临时状态
        endAwaitingParagraphResult()
        // 清理版本切换残留状态
        versionDataReady = false
        // Cleared so the fetchVersions call in this page's success callback can dispatch a remote
        // fetch again.
        versionsFetchDispatched.set(false)
        articleMaterials = emptyList()
        articleMaterialIds = emptyList()
        paragraphFailure = null
        abandonedFailure = null

        val entity = AppRepository.getGeneratedArticleById(articleId)
        article = entity
        profileName = resolveProfileName(entity, articleId)
        if (entity != null) {
            isDetailLoaded = true
            // A non-numeric id gives selectedVersionId 0.
            selectedVersionId = entity.id.toIntOrNull() ?: 0
            // 优先从 AppRepository 版本缓存填充 versionList
            if (entity.generateArticleStyleId > 0) {
                val cachedVersions = AppRepository.getCachedArticleVersions(entity.generateArticleStyleId)
                if (cachedVersions.isNotEmpty()) {
                    // versionDataReady is set only for a non-empty cache; an empty list keeps it
                    // false.
                    versionList = cachedVersions
                    versionDataReady = true
                }
            }
            // 优先从 MaterialRepository 缓存恢复 articleMaterials
            val cachedMaterials = articleId.toIntOrNull()?.let { MaterialRepository.getCachedMaterialsByArticleId(it) }
            if (cachedMaterials != null) {
                articleMaterials = cachedMaterials
                articleMaterialIds = cachedMaterials.map { it.id }
            }
        }

        // The spinner is shown only when no detail is cached, so cached content appears at once.
        if (!AppRepository.isArticleDetailCached(articleId)) isLoading = true
        hasLoadError = false

        // 尝试异步从服务器拉取最新文章数据
        viewModelScope.launch {
            val idInt = articleId.toIntOrNull() ?: return@launch
            AppRepository.getArticle(idInt).fold(
                onSuccess = { dto ->
                    if (dto != null) {
                        // 检测正在写入状态
                        isPolishing = dto.done == 0
                        // 检测收费文章
                        isChargeDone = dto.isFree == 0
                        // 如果对话框已经打开，同步更新草稿引用以反映最新稿件内容
                        if (showRegenerateDialog) {
                            // While the regenerate dialog is open, its fields follow the server
                            // copy and the version list is not fetched. Null draft or rule fields
                            // keep the current dialog text.
                            dto.draftContent?.let { regenerateDraftPoints = it }
                            dto.extraRule?.let { regenerateExtraRule = it }
                            regenerateStyleTendency = dto.styleTendency ?: SettingsManager.getDefaultStyleTendency()
                            regenerateContentScope = dto.generateContentScope ?: SettingsManager.getDefaultGenerationLength()
                            regenerateKeepVersion = dto.lastKeepVersion == 1
                            val entity = dto.toEntity()
                            article = entity
                            // A free article always forces no-reference, matching showRegenerate.
                            if (entity.isFree == 1) {
                                regenerateNoReference = true
                            }
                        } else {
                            // 更新版本 ID（版本切换时 articleId 会变化），并拉取版本列表
                            if (dto.generateArticleStyleId > 0) {
                                // The server id replaces the route id as the selected version.
                                dto.id?.let { selectedVersionId = it }
                                fetchVersions(dto.generateArticleStyleId)
                            }
                        }
                    }
                },
                onFailure = { e ->
                    // 加载失败时，如果本地有缓存数据且 SettingsManager 有缓存则恢复，否则显示错误
                    if (article == null || article!!.draftContent.isBlank()) {
                        val lastId = SettingsManager.getArticleDetailLastId()
                        // The settings cache is used only when it was last written for this same
                        // article id.
                        if (lastId == articleId) {
                            val cached = SettingsManager.getArticleDetailCache(articleId)
                            if (cached != null && cached.draftContent.isNotBlank()) {
                                article = cached
                                isDetailLoaded = true
                                selectedVersionId = cached.id.toIntOrNull() ?: 0
                                // 同步恢复素材和版本数据
                                if (cached.generateArticleStyleId > 0) {
                                    val cachedVersions = AppRepository.getCachedArticleVersions(cached.generateArticleStyleId)
                                    if (cachedVersions.isNotEmpty()) {
                                        versionList = cachedVersions
                                        versionDataReady = true
                                    }
                                    // articleId 本身就是 id，可直接从 MaterialRepository 缓存恢复素材
                                    val materialsRestored = articleId.toIntOrNull()?.let { idInt ->
                                        val cachedMaterials = MaterialRepository.getCachedMaterialsByArticleId(idInt)
                                        if (cachedMaterials != null) {
                                            articleMaterials = cachedMaterials
                                            articleMaterialIds = cachedMaterials.map { it.id }
                                            true
                                        } else false
                                    } ?: false
                                    // MaterialRepository 缓存中没有时，走网络请求拉取
                                    if (!materialsRestored) {
                                        // Materials are fetched remotely only when the repository
                                        // cache had none for this id.
                                        articleId.toIntOrNull()?.let { id ->
                                            viewModelScope.launch { fetchMaterialsRemote(id) }
                                        }
                                    }
                                }
                            } else {
                                hasLoadError = true
                            }
                        } else {
                            hasLoadError = true
                        }
                    }
                }
            )
            // Runs after either branch of fold, so loading ends on success and on failure.
            isLoading = false
        }

        // 初始化气泡提示
        initHintState()
    }

    /** 从后端异步拉取当前文章关联的素材 */
    private fun fetchArticleMaterials(articleId: String) {
        // Non-numeric ids skip both the cache and the network. Cached materials are shown first,
        // then replaced by the remote result.
        val idInt = articleId.toIntOrNull() ?: return
        // 优先从缓存填充
        val cached = MaterialRepository.getCachedMaterialsByArticleId(idInt)
        if (cached != null) {
            articleMaterials = cached
            articleMaterialIds = cached.map { it.id }
        }
        // 异步网络拉取
        viewModelScope.launch { fetchMaterialsRemote(idInt) }
    }

    /** 获取当前文章所有版本列表，使用 AppRepository 缓存优先 */
    private fun fetchVersions(styleId: Int) {
        // Non-positive style ids have no version list.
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
        // getAndSet makes the remote fetch run at most once until init or refresh clears the flag,
        // even when the cache already filled versionList.
        isLoadingVersions = true
        viewModelScope.launch { fetchVersionsRemote(styleId) }
    }

    /**
     * 切换到指定版本：优先从 AppRepository 缓存读取，
     * 并在后台拉取最新数据。
     */
    fun switchToVersion(versionId: Int) {
        // Rejects reentry while a switch is in flight, and reselecting the current version.
        if (isSwitchingVersion) return
        if (selectedVersionId == versionId) return // 同一版本

        // 如果插入段落模式正在运行，取消该流程并退出 insert 模式
        if (isInsertParagraphMode) {
            exitInsertParagraphMode()
        }
        // Always ends any awaited paragraph result so it cannot land on the new version.
        endAwaitingParagraphResult()

        selectedVersionId = versionId
        isSwitchingVersion = true
        hasLoadError = false

        // 优先从 AppRepository 缓存读取
        val cachedArticle = AppRepository.getGeneratedArticleById(versionId.toString())
        if (cachedArticle != null) {
            article = cachedArticle
            val name = resolveProfileName(cachedArticle, versionId.toString())
            if (name.isNotBlank()) profileName = name
            isDetailLoaded = true
            // Pending paragraph state is reset only when the new version was cached.
            resetPendingParagraphState()
        }
        // 从 MaterialRepository 缓存更新素材状态
        val cachedMaterials = MaterialRepository.getCachedMaterialsByArticleId(versionId)
        // Without a cache, materials are emptied so the previous version's materials do not show.
        articleMaterials = cachedMaterials ?: emptyList()
        articleMaterialIds = articleMaterials.map { it.id }
        // 后台从服务器拉取最新数据
        viewModelScope.launch { switchVersionRemote(versionId, cachedArticle) }
    }

    /** 切换版本时重置段落相关的 pending 状态 */
    internal fun resetPendingParagraphState() {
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
        // Without an article, refresh does nothing and isRefreshing stays unchanged.
        val current = article ?: return
        isRefreshing = true
        hasLoadError = false
        // 标记版本列表需要重新拉取（数据过期）
        versionsFetchDispatched.set(false)

        viewModelScope.launch {
            // 刷新时同步恢复收费/写入中状态
            current.id.toIntOrNull()?.let { id ->
                AppRepository.getArticle(id).fold(
                    onSuccess = { dto ->
                        if (dto != null) {
                            isPolishing = dto.done == 0
                            isChargeDone = dto.isFree == 0
                            // On failure the previous article is kept.
                            article = dto.toEntity()
                        }
                    },
                    onFailure = { /* 异步回调，忽略加载失败 */ }
                )
            }
            // Runs whether or not the fetch succeeded, using whatever article is current.
            val content = article?.draftContent ?: ""
            markDetailLoaded(content)
            isRefreshing = false
        }
    }

    // ─── 重生稿件对话框控制 ─────────────────────────────────────────────────
    fun showRegenerate() {
        val art = article
        regenerateDraftPoints = art?.draftContent ?: ""
        regenerateExtraRule = art?.extraRule ?: ""
        regenerateStyleTendency = art?.styleTendency ?: SettingsManager.getDefaultStyleTendency()
        regenerateContentScope = art?.generateContentScope ?: SettingsManager.getDefaultGenerationLength()
        // 保留旧版本：文章记录优先，其次是按文章保存的设置，最后是默认设置
        regenerateKeepVersion = art?.lastKeepVersion?.takeIf { it >= 0 }?.let { it == 1 }
            ?: SettingsManager.getArticleKeepVersion(art?.id ?: "")?.let { it == 1 }
            ?: (SettingsManager.getDefaultKeepOldVersion() == 1)
        // done=-1 时自动填入上次输入的稿件标题
        regenerateDraftTitle = if (art?.done == -1) art?.draftTitle ?: "" else ""
        // 初始化素材选择（从当前文章已关联的素材，按加载时的顺序填入）
        regenerateSelectedMaterialIds.clear()
        // Cleared first so reopening the dialog does not duplicate ids. Order follows
        // articleMaterialIds.
        regenerateSelectedMaterialIds.addAll(articleMaterialIds)
        // 设置已选素材的标签展示数据
        regenerateMaterials = articleMaterials
        // 初始化素材使用方式：仅在有素材时读取
        if (articleMaterialIds.isNotEmpty()) {
            // With no materials, the previous usage mode is kept.
            regenerateMaterialUsageMode = art?.materialUsageMode ?: 0
        }
        // 不参考开关：从文章的参考信息解析初始状态
        val articleRefIds = art?.referenceArticleIds?.filter { id -> id.isNotBlank() } ?: emptyList()
        // Blank reference ids are dropped first, so a list of only blank ids counts as no
        // reference.
        regenerateNoReference = art?.isFree == 1 || articleRefIds.isEmpty()
        // 初始化参考文章，不参考时为空
        regenerateSelectedEssayIds = if (regenerateNoReference) emptyList() else articleRefIds
        regenerateSelectedEssayTitles = if (!regenerateNoReference) (art?.referenceTitles ?: emptyList()) else emptyList()
        // 不参考时清空风格档案选择
        regenerateSelectedProfileId = if (regenerateNoReference) null else art?.profileId
        showRegenerateEssayPicker = false
        // 重置要点提取区域和高级设置状态
        initRegenerateSystemProfile()
        regenerateAdvancedExpanded = false
        regenerateKeyPointsExpanded = false
        regenerateKeyPointsCoupled = false
        regenerateKeyPointsManuallyAdjusted = false
        // Visual lines start at 1, which is within the 7-line coupling threshold.
        regenerateKeyPointsVisualLines = 1
        extractedPointsEvent = null
        regenerateExtractType = 0
        showRegenerateDialog = true
    }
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
        // Input longer than 1000 characters is rejected whole, not truncated: pasting 1001
        // characters leaves the previous text unchanged.
        if (value.length <= 1000) regenerateDraftPoints = value
    }
    fun updateRegenerateExtractType(value: Int) { regenerateExtractType = value }
    /** 展开/收起高级设置：行数 ≤7 时要点联动跟随 */
    fun updateRegenerateAdvancedExpanded(expanded: Boolean) {
        regenerateAdvancedExpanded = expanded
        // Once the key points span more than 7 visual lines, toggling the advanced panel never
        // changes the key-point coupling.
        if (regenerateKeyPointsVisualLines > 7) return
        // Idle means the key points are neither expanded by the user nor coupled to the advanced
        // panel.
        val keyPointsIdle = !regenerateKeyPointsExpanded && !regenerateKeyPointsCoupled
        // 用户手动调整过要点且要点仍处于展开状态时，不再联动
        if (regenerateKeyPointsManuallyAdjusted && !keyPointsIdle) return
        // 要点已回到收起状态，手动调整标记失效
        if (regenerateKeyPointsManuallyAdjusted) regenerateKeyPointsManuallyAdjusted = false
        // Coupling follows the advanced panel, so expanding the panel also expands the key points
        // and collapsing it collapses them.
        regenerateKeyPointsCoupled = expanded
    }
    /** 展开/收起要点面板：处于联动状态时解除联动并收起要点，否则切换要点展开状态 */
    fun toggleRegenerateKeyPointsExpanded() {
        // Any tap counts as a manual adjustment, and advanced-panel toggles stop driving the key
        // points. The flag is cleared only in updateRegenerateAdvancedExpanded, once the key
        // points are idle again.
        regenerateKeyPointsManuallyAdjusted = true
        // A tap while coupled only releases the coupling and leaves the key points collapsed.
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
        MaterialPickerState.pendingIncomingIds = regenerateSelectedMaterialIds.toList()
    }

}
