/*
 * Holds the UI state for a list of generated articles, either for a style profile or, when essayId
 * is set, for one sample essay. init or initByEssayId first fills articles from AppRepository's
 * cache, snapshots each item's done and paragraphDone values, then starts a network fetch.
 * refresh, pullToRefresh and reloadFromCache later replace the list. After each successful fetch,
 * the new list is compared with the previous snapshot to find items that just finished; those are
 * added to the label id sets, which are then rebuilt from PendingTaskRepository. The delete and
 * rename flows keep their own dialog state and report failures through errorMessage.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.util.AppConstants
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 生稿列表ViewModel（支持风格生稿和片段生稿）。
 */
class GeneratedArticleViewModel : ViewModel() {

    companion object {
        /**
         * Log tag used when dismissed-label entries are cleared.
         */
        private const val TAG = "GenArticleVM"
    }

    /**
     * Every fetch and cache load replaces this list as a whole. The internal setter lets code in
     * the same module write it too.
     */
    var articles by mutableStateOf<List<GeneratedArticle>>(emptyList())
        internal set
    /**
     * Kept as a string. Fetches convert it with toIntOrNull, so a non-numeric id is passed on as
     * null.
     */
    var profileId by mutableStateOf("")
        private set
    var profileName by mutableStateOf("")
        private set
    /**
     * A non-null value selects essay mode: refresh and pullToRefresh branch on it, and
     * reloadFromCache uses it to pick the cache source.
     */
    var essayId by mutableStateOf<String?>(null)
        private set
    var essayName by mutableStateOf("")
        private set
    /**
     * Starts true so the screen shows loading before init runs. Each fetch coroutine sets it back
     * to false when it finishes.
     */
    var isLoading by mutableStateOf(true)
        private set
    /**
     * Separate from isLoading and driven only by pullToRefresh.
     */
    var isRefreshing by mutableStateOf(false)
        private set
    /**
     * Cleared at the start of every network call and set from ClientError or ServerError results.
     * clearError also resets it.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** 滚动到顶部信号：下拉刷新成功后递增 */
    var scrollToTopTrigger by mutableIntStateOf(0)
        private set

    /** 是否有待处理的滚到顶部请求（未被 UI 消费） */
    var pendingScrollToTop by mutableStateOf(false)
        private set

    /**
     * 消费滚到顶部请求（返回 true 表示有待处理请求，同时置为 false）。
     */
    fun consumeScrollToTop(): Boolean {
        // The value is read before it is cleared, so only the first caller after a request sees
        // true; a second call returns false.
        val pending = pendingScrollToTop
        pendingScrollToTop = false
        return pending
    }

    /** 标记有待处理的滚到顶部请求 */
    private fun requestScrollToTop() {
        // Both values change: the flag stays set until consumed, and the counter change lets
        // observers keyed on it react even if the flag was already true.
        pendingScrollToTop = true
        scrollToTopTrigger++
    }

    /** 完成提示消息 */
    var completionMessage by mutableStateOf<String?>(null)
        private set

    /** 清除完成提示消息 */
    fun clearCompletionMessage() {
        completionMessage = null
    }

    /** 是否存在进行中的项（done=0） */
    val hasItemsInProgress: Boolean
        get() = articles.any { it.done == 0 }

    // === 删除弹窗状态 ===
    /** 弹窗是否显示 */
    var showDeleteDialog by mutableStateOf(false)
        private set
    /** 待删除文章ID（一级生稿ID） */
    var articleToDeleteId by mutableStateOf<String?>(null)
        private set
    /** 待删除文章标题 */
    var articleToDeleteTitle by mutableStateOf<String?>(null)
        private set
    /** 待删除版本数量（仅展示用） */
    var articleToDeleteVersionCount by mutableStateOf(0)
        private set
    /** 删除操作执行中 */
    var isDeleting by mutableStateOf(false)
        private set

    /**
     * 显示删除确认弹窗。
     * @param articleId 一级生稿ID
     * @param articleTitle 文章标题
     * @param versionCount 版本数量（用于弹窗文案，仅展示）
     */
    fun requestDelete(articleId: String, articleTitle: String, versionCount: Int) {
        // Stores the target before showing the dialog so confirmDelete has an id to act on.
        // versionCount is used only for the dialog text.
        articleToDeleteId = articleId
        articleToDeleteTitle = articleTitle
        articleToDeleteVersionCount = versionCount
        showDeleteDialog = true
    }

    /**
     * 确认删除文章及关联版本，成功后刷新列表。
     */
    fun confirmDelete() {
        // Without a pending target, as after dismissDeleteDialog, nothing is sent.
        val targetId = articleToDeleteId ?: return
        viewModelScope.launch {
            isDeleting = true
            errorMessage = null

            // Success only calls refresh(), which launches its own job. The list therefore reloads
            // after isDeleting has been reset and the dialog closed.
            when (val result = AppRepository.deleteGeneratedArticleWithCascadeFromNetwork(targetId)) {
                is NetworkResult.Success -> {
                    // 成功后重新拉取列表
                    refresh()
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    // isNetworkError selects a fixed retry message; other server errors show the
                    // server's message.
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }

            // These steps run on success and failure alike: the dialog always closes, and a
            // failure stays visible through errorMessage.
            isDeleting = false
            dismissDeleteDialog()
        }
    }

    /**
     * 关闭（取消）删除确认弹窗。
     */
    fun dismissDeleteDialog() {
        // Resets all four fields, so a later confirmDelete without requestDelete returns early.
        showDeleteDialog = false
        articleToDeleteId = null
        articleToDeleteTitle = null
        articleToDeleteVersionCount = 0
    }

    // === 标题编辑状态 ===
    /** 标题编辑模式是否激活 */
    var showRenameDialog by mutableStateOf(false)
        private set
    /** 待编辑文章ID */
    var articleToRenameId by mutableStateOf<String?>(null)
        private set
    /** 编辑中输入的标题 */
    var renameTitleInput by mutableStateOf("")
        private set
    /** 重命名执行中 */
    var isRenaming by mutableStateOf(false)
        private set

    // === 高亮待办标记 ===
    /** 最近点击内容区的文章ID，用于高亮显示 */
    var lastClickedArticleId by mutableStateOf<String?>(null)
        private set
    /** 待聚焦的文章ID，回到列表后滚动至该卡片，消费后置空 */
    var focusedId by mutableStateOf<String?>(null)

    /** 标记文章为"已点击"，用于高亮。 */
    fun markArticleClicked(articleId: String) {
        lastClickedArticleId = articleId
    }

    /** 清除高亮标记。 */
    fun clearHighlight() {
        lastClickedArticleId = null
    }

    /** 清除 focusedId(消费后清除)。 */
    fun clearFocusedId() {
        focusedId = null
    }

    /** 上一次拉取时的 done 状态映射（id -> done），用于对比检测状态变更 */
    private var lastFetchDoneMap: Map<String, Int> = emptyMap()

    /** 显示新增标签的文章ID集合 */
    var newLabelArticleIds by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** 上一次拉取时 paragraphDone 映射（id -> paragraphDone），用于检测片段状态变更 */
    private var lastFetchParagraphDoneMap: Map<String, Int?> = emptyMap()

    /** 显示片段更新标签的文章ID集合 */
    var paragraphUpdatedArticleIds by mutableStateOf<Set<String>>(emptySet())
        internal set

    /**
     * 初始化（通过风格做法ID进入时调用）。
     */
    fun init(profileId: String) {
        // Clears any essay selection so that refresh and reloadFromCache use the profile
        // endpoints.
        this.profileId = profileId
        // A profile missing from the cache leaves the name empty.
        profileName = AppRepository.getStyleProfileById(profileId)?.name ?: ""
        essayId = null
        essayName = ""
        isLoading = true
        loadFromCache()
        // Snapshots the cached states so the first network fetch compares against them. For
        // example, an item cached with done=0 and fetched with done=1 counts as newly completed.
        lastFetchDoneMap = articles.associate { it.id to it.done }
        lastFetchParagraphDoneMap = articles.associate { it.id to it.paragraphDone }
        fetchFromNetwork()
    }

    /**
     * 初始化（通过片段做法ID进入时调用）。
     */
    fun initByEssayId(profileId: String, essayId: String) {
        this.profileId = profileId
        profileName = AppRepository.getStyleProfileById(profileId)?.name ?: ""
        this.essayId = essayId
        // Title comes from the cache and is empty when the essay is absent.
        essayName = AppRepository.getSampleEssayById(essayId)?.title ?: ""
        isLoading = true
        loadFromEssayCache(essayId)
        lastFetchDoneMap = articles.associate { it.id to it.done }
        lastFetchParagraphDoneMap = articles.associate { it.id to it.paragraphDone }
        // Goes through fetchByArticleId, which stops without a request when the essay id is not
        // numeric.
        fetchByArticleId()
    }

    /** 重新从缓存加载（不触发网络请求），用于页面重新可见时 */
    fun reloadFromCache() {
        // Taken before articles is replaced, so completion below is judged against what was on
        // screen. lastFetchDoneMap is not used here, and this method leaves it unchanged.
        val oldDoneMap = articles.associate { it.id to it.done }
        val currentEssayId = essayId
        if (currentEssayId != null) {
            val freshArticles = AppRepository.getGeneratedArticlesByArticleId(currentEssayId)
            // Prefers the per-essay cache. When that is empty, it falls back to the profile's
            // cached list, filtered to items whose referenceArticleIds contain this essay.
            articles = freshArticles.ifEmpty {
                AppRepository.getGeneratedArticlesByProfileId(profileId)
                    .filter { it.referenceArticleIds.contains(currentEssayId) }
            }
            // 回到列表时清除进行中文章的 dismissedLabelIds 条目（重新生稿场景）
            for (article in articles) {
                // An in-progress item whose label had been dismissed gets it back, so a
                // regenerated article can show the new label again.
                if (article.done == 0 && AppRepository.dismissedLabelIds.contains(article.id)) {
                    AppRepository.dismissedLabelIds.remove(article.id)
                    Log.d(TAG, "reloadFromCache: 清除 dismissedLabelIds, id=${article.id}")
                }
            }
            // Labels are rebuilt asynchronously from the list just loaded.
            refreshNewLabels(articles)
            refreshParagraphUpdatedLabels(articles)
            // Ids missing from oldDoneMap default to 1 and are not counted. For example, old {a=0,
            // b=1} with new a=1, b=1, c=1 yields only a.
            val completed = articles.filter { it.done == 1 && (oldDoneMap[it.id] ?: 1) != 1 }
            if (completed.isNotEmpty()) {
                // Hands the completed items and this ViewModel to the suspend overload of
                // detectDoneCompletion. This branch does not add them to newLabelArticleIds
                // directly.
                viewModelScope.launch { detectDoneCompletion(completed, this@GeneratedArticleViewModel) }
            }
        } else {
            // The profile branch reads the profile cache directly, with no essay fallback.
            articles = AppRepository.getGeneratedArticlesByProfileId(profileId)
            // 回到列表时清除进行中文章的 dismissedLabelIds 条目（重新生稿场景）
            for (article in articles) {
                if (article.done == 0 && AppRepository.dismissedLabelIds.contains(article.id)) {
                    AppRepository.dismissedLabelIds.remove(article.id)
                    Log.d(TAG, "reloadFromCache: 清除 dismissedLabelIds, id=${article.id}")
                }
            }
            refreshNewLabels(articles)
            refreshParagraphUpdatedLabels(articles)
            val completed = articles.filter { it.done == 1 && (oldDoneMap[it.id] ?: 1) != 1 }
            if (completed.isNotEmpty()) {
                // The profile branch passes the same completed items to refreshVersionCounts
                // instead.
                viewModelScope.launch { refreshVersionCounts(completed) }
            }
        }
    }

    private fun loadFromCache() {
        // Profile mode reads only the profile cache. The label sets are rebuilt asynchronously
        // afterwards.
        articles = AppRepository.getGeneratedArticlesByProfileId(profileId)
        refreshNewLabels(articles)
        refreshParagraphUpdatedLabels(articles)
    }

    /** 从缓存加载片段生稿列表 */
    private fun loadFromEssayCache(articleId: String) {
        // Essay mode tries the per-essay cache first and only then filters the profile cache by
        // reference.
        val fromResultMap = AppRepository.getGeneratedArticlesByArticleId(articleId)
        articles = if (fromResultMap.isNotEmpty()) {
            fromResultMap
        } else {
            AppRepository.getGeneratedArticlesByProfileId(profileId)
                .filter { it.referenceArticleIds.contains(articleId) }
        }
        refreshNewLabels(articles)
        refreshParagraphUpdatedLabels(articles)
    }

    /**
     * Shared by fetchFromNetwork and fetchByArticleId, so starting either one cancels the other's
     * request in flight. pullToRefresh does not use it.
     */
    private var fetchJob: Job? = null

    /** 风格生稿网络拉取，取消上一次拉取 */
    fun fetchFromNetwork() {
        // Null when profileId is not numeric; the null is passed to the repository as is.
        val currentProfileId = profileId.toIntOrNull()
        // Captured before launching so the comparison uses the snapshot from before this fetch,
        // even though the coroutine overwrites both fields.
        val oldDoneMap = lastFetchDoneMap
        val oldParagraphDoneMap = lastFetchParagraphDoneMap
        isLoading = true
        // A cancelled job skips its isLoading=false line. The new job set isLoading true above and
        // resets it when it finishes.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            errorMessage = null
            when (val result = AppRepository.fetchGeneratedArticlesFromNetwork(currentProfileId)) {
                is NetworkResult.Success -> {
                    articles = result.data
                    // The new snapshots become the baseline for the next fetch's comparison.
                    lastFetchDoneMap = result.data.associate { it.id to it.done }
                    lastFetchParagraphDoneMap = result.data.associate { it.id to it.paragraphDone }
                    // Removes regenerated ids from dismissedLabelIds before refreshNewLabels runs,
                    // because that check reads the same set.
                    clearRegeneratedLabels(oldDoneMap, result.data)
                    // Adds newly finished ids to newLabelArticleIds right away. refreshNewLabels
                    // below then replaces the whole set once its coroutine has queried
                    // PendingTaskRepository.
                    detectDoneCompletion(oldDoneMap, result.data)
                    detectParagraphDoneCompletion(oldParagraphDoneMap, result.data)
                    refreshNewLabels(articles)
                    refreshParagraphUpdatedLabels(articles)
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
            // Reached for every result type. Errors leave the previous articles in place.
            isLoading = false
        }
    }

    /** 刷新列表，内部根据 essayId 判断调用风格生稿接口还是片段生稿接口 */
    fun refresh() {
        // Essay mode is chosen by essayId alone, matching the choice made in pullToRefresh.
        if (essayId != null) {
            fetchByArticleId()
        } else {
            fetchFromNetwork()
        }
    }

    /** 片段生稿列表网络拉取 */
    private fun fetchByArticleId() {
        // With no essay id, or a non-numeric one, loading ends immediately and no request is made.
        val articleIdInt = essayId?.toIntOrNull() ?: run { isLoading = false; return }
        val oldDoneMap = lastFetchDoneMap
        val oldParagraphDoneMap = lastFetchParagraphDoneMap
        isLoading = true
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            errorMessage = null
            when (val result = AppRepository.fetchGeneratedArticlesByArticleIdFromNetwork(articleIdInt)) {
                is NetworkResult.Success -> {
                    articles = result.data
                    lastFetchDoneMap = result.data.associate { it.id to it.done }
                    lastFetchParagraphDoneMap = result.data.associate { it.id to it.paragraphDone }
                    // Unlike the profile path, this path does not call clearRegeneratedLabels
                    // before detecting completions.
                    detectDoneCompletion(oldDoneMap, result.data)
                    detectParagraphDoneCompletion(oldParagraphDoneMap, result.data)
                    refreshNewLabels(articles)
                    refreshParagraphUpdatedLabels(articles)
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
            isLoading = false
        }
    }

    /**
     * 刷新 [newLabelArticleIds] 集合：异步判断每个项是否显示新增标签，并更新 UI 快照。
     */
    private fun refreshNewLabels(articlesList: List<GeneratedArticle>) {
        // Builds a fresh set and assigns it once, so the UI sees a single update. An article is
        // included only when isNewLabel holds.
        viewModelScope.launch {
            val set = mutableSetOf<String>()
            for (article in articlesList) {
                if (article.isNewLabel()) {
                    set.add(article.id)
                }
            }
            newLabelArticleIds = set
        }
    }

    /** 下拉刷新 */
    fun pullToRefresh() {
        // 片段生稿下拉刷新
        if (essayId != null) {
            // A non-numeric essay id returns without starting a refresh, leaving isRefreshing
            // false.
            val currentEssayId = essayId?.toIntOrNull() ?: return
            val oldDoneMap = lastFetchDoneMap
            val oldParagraphDoneMap = lastFetchParagraphDoneMap
            // Launched separately from fetchJob, so it neither cancels a running fetch nor is
            // cancelled by one.
            viewModelScope.launch {
                isRefreshing = true
                errorMessage = null
                when (val result = AppRepository.fetchGeneratedArticlesByArticleIdFromNetwork(currentEssayId)) {
                    is NetworkResult.Success -> {
                        articles = result.data
                        lastFetchDoneMap = result.data.associate { it.id to it.done }
                        lastFetchParagraphDoneMap = result.data.associate { it.id to it.paragraphDone }
                        detectDoneCompletion(oldDoneMap, result.data)
                        detectParagraphDoneCompletion(oldParagraphDoneMap, result.data)
                        refreshNewLabels(articles)
                        refreshParagraphUpdatedLabels(articles)
                        // Only a successful refresh asks the list to scroll to the top.
                        requestScrollToTop()
                    }
                    is NetworkResult.ClientError -> { errorMessage = result.message }
                    is NetworkResult.ServerError -> { errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}" }
                }
                isRefreshing = false
            }
            // Returning here keeps the profile refresh below from also running.
            return
        }
        // 风格生稿下拉刷新
        val currentProfileId = profileId.toIntOrNull()
        val oldDoneMap = lastFetchDoneMap
        val oldParagraphDoneMap = lastFetchParagraphDoneMap
        viewModelScope.launch {
            isRefreshing = true
            errorMessage = null
            when (val result = AppRepository.fetchGeneratedArticlesFromNetwork(currentProfileId)) {
                is NetworkResult.Success -> {
                    articles = result.data
                    lastFetchDoneMap = result.data.associate { it.id to it.done }
                    lastFetchParagraphDoneMap = result.data.associate { it.id to it.paragraphDone }
                    clearRegeneratedLabels(oldDoneMap, result.data)
                    detectDoneCompletion(oldDoneMap, result.data)
                    detectParagraphDoneCompletion(oldParagraphDoneMap, result.data)
                    refreshNewLabels(articles)
                    refreshParagraphUpdatedLabels(articles)
                    // As in the essay branch, scrolling is requested only after a success.
                    requestScrollToTop()
                }
                is NetworkResult.ClientError -> { errorMessage = result.message }
                is NetworkResult.ServerError -> { errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}" }
            }
            isRefreshing = false
        }
    }

    /**
     * 重新生稿检测：刷新列表时检查新列表中 done=0 的文章，
     * 如果该文章上一次拉取时 done=1 或 done=-2，说明用户重新触发了生稿，
     * 需要清除 dismissedLabelIds 中对应的项，让新增标签能够重新显示。
     */
    private fun clearRegeneratedLabels(oldDoneMap: Map<String, Int>, newList: List<GeneratedArticle>) {
        for (article in newList) {
            if (article.done == 0) {
                // Null when the article was not in the previous fetch, which does not count as
                // regeneration.
                val oldDone = oldDoneMap[article.id]
                // 旧状态是 done=1 或 done=-2 → 新状态是 done=0，说明用户重新触发生稿
                val isRegenerated = (oldDone == 1 || oldDone == -2)
                if (isRegenerated) {
                    AppRepository.dismissedLabelIds.remove(article.id)
                    Log.d(TAG, "clearRegeneratedLabels: 清除 dismissedLabelIds, id=${article.id}")
                }
            }
        }
    }

    /**
     * 检测 done 状态变更（未完成 -> done=1），标记新增标签并异步通知完成。
     */
    private fun detectDoneCompletion(oldDoneMap: Map<String, Int>, newList: List<GeneratedArticle>) {
        // Same rule as reloadFromCache: only items that were present, not done before, and done
        // now.
        val newlyCompleted = newList.filter { it.done == 1 && (oldDoneMap[it.id] ?: 1) != 1 }
        if (newlyCompleted.isEmpty()) return
        val completedIds = newlyCompleted.map { it.id }
        // 将未被关闭过标签的新完成项加入 newLabelArticleIds
        val addNewIds = completedIds.filter { id ->
            !AppRepository.dismissedLabelIds.contains(id)
        }
        // Dismissed ids are left out. The set is extended rather than replaced.
        newLabelArticleIds = newLabelArticleIds + addNewIds.toSet()
        viewModelScope.launch {
            // Resolves to the suspend overload that takes the completed list and this ViewModel,
            // and runs it in its own coroutine.
            detectDoneCompletion(newlyCompleted, this@GeneratedArticleViewModel)
        }
    }

    /**
     * 刷新 [paragraphUpdatedArticleIds] 集合：异步判断每个项是否显示片段更新标签，并更新 UI 快照。
     */
    private fun refreshParagraphUpdatedLabels(articlesList: List<GeneratedArticle>) {
        viewModelScope.launch {
            val set = mutableSetOf<String>()
            for (article in articlesList) {
                if (article.isParagraphUpdatedLabel()) {
                    set.add(article.id)
                }
            }
            // The whole set is replaced once the loop over PendingTaskRepository has finished.
            paragraphUpdatedArticleIds = set
        }
    }

    /**
     * 检测 paragraphDone 状态变更（未完成 -> 1），标记片段更新标签并异步通知完成。
     */
    private fun detectParagraphDoneCompletion(oldParagraphDoneMap: Map<String, Int?>, newList: List<GeneratedArticle>) {
        val newlyCompleted = newList.filter {
            // A missing old value counts as 1, so only known items whose paragraphDone was
            // something other than 1 qualify. A new paragraphDone of null never matches.
            it.paragraphDone == 1 && (oldParagraphDoneMap[it.id] ?: 1) != 1
        }
        if (newlyCompleted.isEmpty()) return
        val completedIds = newlyCompleted.map { it.id }
        // 将新完成的项加入 paragraphUpdatedArticleIds
        val addNewIds = completedIds.filter { id ->
            !AppRepository.dismissedParagraphLabelIds.contains(id)
        }
        // Skips ids in dismissedParagraphLabelIds and adds the rest to the existing set.
        paragraphUpdatedArticleIds = paragraphUpdatedArticleIds + addNewIds.toSet()
        viewModelScope.launch {
            // Calls the single-argument suspend overload with the newly completed items.
            detectParagraphDoneCompletion(newlyCompleted)
        }
    }

    /**
     * 标记文章为已读，清除新增标签，并异步标记 PendingTask。
     */
    fun markArticleAsTouched(articleId: String) {
        // 本地记录，即时生效
        AppRepository.dismissedLabelIds.add(articleId)
        // 更新 UI 快照集合，移除该文章
        val currentNew = newLabelArticleIds
        // Reassigns only when the id is present, avoiding an extra state write.
        if (currentNew.contains(articleId)) {
            newLabelArticleIds = currentNew - articleId
        }
        // 标记 PendingTask(类型 1) 为已查看
        viewModelScope.launch {
            // A non-numeric id is skipped, but the local label is already gone.
            articleId.toIntOrNull() ?: return@launch
            // Fully qualified so it reaches the package-level function instead of recursing into
            // this member of the same name.
            com.ralrazo.aiwriter.ui.screens.generatedarticle.markArticleAsTouched(articleId)
        }
    }

    /** 清除错误信息 */
    fun clearError() {
        errorMessage = null
    }

    /**
     * 标记文章片段生稿为已读，清除片段更新标签，并异步标记 PendingTask。
     */
    fun markArticleParagraphAsTouched(articleId: String) {
        // An id that is not in the current list is ignored, and no label is dismissed.
        val article = articles.find { it.id == articleId } ?: return
        // Only an in-progress item (paragraphDone=0) is skipped. Null or any other value is
        // dismissed.
        if (article.paragraphDone == null || article.paragraphDone != 0) {
            // 本地记录，即时生效
            AppRepository.dismissedParagraphLabelIds.add(articleId)
            // 更新 UI 快照集合，移除该文章
            val currentParagraphUpdated = paragraphUpdatedArticleIds
            if (currentParagraphUpdated.contains(articleId)) {
                paragraphUpdatedArticleIds = currentParagraphUpdated - articleId
            }
            // 标记 PendingTask(类型 2) 为已查看（片段已读）
            viewModelScope.launch {
                // Non-numeric ids skip the task update, though the local label has already been
                // removed.
                articleId.toIntOrNull() ?: return@launch
                // Qualified for the same reason as in markArticleAsTouched, so the call does not
                // resolve to this member.
                com.ralrazo.aiwriter.ui.screens.generatedarticle.markArticleParagraphAsTouched(articleId)
            }
        }
    }

    // === 标题编辑方法 ===

    /**
     * 显示重命名弹窗。
     * @param articleId 一级生稿ID
     * @param currentTitle 当前标题（预填充编辑框）
     */
    fun requestRename(articleId: String, currentTitle: String) {
        articleToRenameId = articleId
        // Prefills the input with the current title.
        renameTitleInput = currentTitle
        showRenameDialog = true
    }

    /**
     * 输入框内容变化回调，最多保留80个字符。
     */
    fun updateRenameTitleInput(value: String) {
        // Longer input is cut to the limit. Shorter input is kept exactly as typed, untrimmed.
        renameTitleInput = value.take(AppConstants.MAX_TITLE_LENGTH)
    }

    /**
     * 关闭（取消）重命名弹窗。
     */
    fun dismissRenameDialog() {
        showRenameDialog = false
        articleToRenameId = null
        renameTitleInput = ""
    }

    /**
     * 确认重命名。
     * 成功后更新 articles 列表对应项的 title，并调用 dismissRenameDialog 关闭弹窗。
     */
    fun confirmRename() {
        // Returns without a request if there is no target, the title is blank after trimming, or a
        // rename is already running.
        val targetId = articleToRenameId ?: return
        val newTitle = renameTitleInput.trim()
        if (newTitle.isEmpty()) return
        // isRenaming is set inside the coroutine, so this guard covers calls made while a request
        // is in flight.
        if (isRenaming) return

        viewModelScope.launch {
            isRenaming = true
            errorMessage = null

            when (val result = AppRepository.updateGeneratedArticleTitle(targetId, newTitle)) {
                is NetworkResult.Success -> {
                    // 只更新对应项标题，服务端返回标题为空时使用输入值
                    articles = articles.map {
                        // Only the matching item is copied with the new title. A blank server
                        // title falls back to the trimmed input.
                        if (it.id == targetId) it.copy(title = result.data.title.ifBlank { newTitle }) else it
                    }
                    // Closes the dialog only on success. On failure it stays open with the input
                    // kept.
                    dismissRenameDialog()
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }

            // Reset for every result type, so a failed rename can be retried.
            isRenaming = false
        }
    }
}

/** 是否显示"新生成"标签：未被关闭，且 PendingTask(任务类型 1) 尚未被用户查看（isTouched=0）。 */
private suspend fun GeneratedArticle.isNewLabel(): Boolean =
    !AppRepository.dismissedLabelIds.contains(id) &&
        PendingTaskRepository.getByTaskTypeAndTargetId(1, id)?.isTouched == 0

/** 是否显示"段落已生成"标签：未被关闭，且 PendingTask(任务类型 2) 尚未被用户查看（isTouched=0）。 */
private suspend fun GeneratedArticle.isParagraphUpdatedLabel(): Boolean =
    !AppRepository.dismissedParagraphLabelIds.contains(id) &&
        PendingTaskRepository.getByTaskTypeAndTargetId(2, id)?.isTouched == 0
