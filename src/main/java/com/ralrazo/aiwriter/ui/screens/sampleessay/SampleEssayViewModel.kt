/*
 * Holds the state and actions of the sample essay screen for one style profile: the essay list, up
 * to three selected essays, and the add, generate, delete, view and style dialogs. The screen
 * calls init with a profile id, which shows cached essays at once and then replaces them with the
 * network list. Later refreshes, adds and deletes go back through the same network fetch. Most
 * network calls return a NetworkResult whose client and server errors become a message field the
 * UI shows. One-shot events such as scrolling or navigation are raised by bumping counters or by
 * setting a value the UI consumes, and short delays keep spinners visible and let dialogs close
 * first.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.ArticleStyleResponse
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.ui.components.WebFetchTask
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.UrlExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list selection in selectedIds is also what submitGenerate sends as style essays, so the
 * generate dialog depends on what the selection holds when it is submitted.
 */
class SampleEssayViewModel : ViewModel() {

    var profileId by mutableStateOf("")
        private set

    var profileName by mutableStateOf("")
        private set

    var essays by mutableStateOf<List<SampleEssay>>(emptyList())
        private set

    /**
     * Essay ids chosen in the list, capped at MAX_SELECTED_ESSAYS by toggleSelection; mimicEssay
     * replaces the contents with one id, and a profile change or a successful add clears it.
     */
    val selectedIds = mutableStateListOf<String>()

    /**
     * Setting the counter back to 0 lets the UI treat the next increment as a fresh navigation
     * request.
     */
    fun resetNavigateToArticlesTrigger() { navigateToArticlesTrigger = 0 }
    /**
     * Returns the pending essay id once and clears it, so a recomposition does not navigate a
     * second time; null means there is no request.
     */
    fun consumeNavigateToArticlesByEssayTrigger(): String? {
        val v = navigateToArticlesByEssayTrigger
        navigateToArticlesByEssayTrigger = null
        return v
    }

    /**
     * With the cap of 3 this becomes true once three ids are held, and toggleSelection then
     * refuses further additions.
     */
    val isSelectionFull: Boolean get() = selectedIds.size >= MAX_SELECTED_ESSAYS

    var showAddDialog by mutableStateOf(false)
        private set
    var showGenerateDialog by mutableStateOf(false)
        private set
    var generateTitle by mutableStateOf("")
        private set
    var generateContent by mutableStateOf("")
        private set
    var generateExtraRule by mutableStateOf("")
        private set
    /**
     * Style tendency and content scope start at 1, but openGenerateDialog overwrites them with the
     * defaults from settings.
     */
    var generateStyleTendency by mutableIntStateOf(1)
        private set
    var generateContentScope by mutableIntStateOf(1)
        private set
    var generateMaterialDropdownExpanded by mutableStateOf(false)
        private set
    var generateMaterials by mutableStateOf<List<Material>>(emptyList())
        private set
    val generateSelectedMaterialIds = mutableStateListOf<String>()
    /**
     * The usage mode is sent unchanged to submitGenerateArticle; consumeMaterialPickerResult sets
     * it back to 0 when no material is picked.
     */
    var generateMaterialUsageMode by mutableIntStateOf(0)
        private set
    var isGenerating by mutableStateOf(false)
        private set
    var generateResult by mutableStateOf<GenerateResponse?>(null)
        private set
    var generateError by mutableStateOf<String?>(null)
        private set
    /**
     * A counter rather than a flag: each successful generate increments it, so repeated
     * submissions still produce a change the UI can observe.
     */
    var navigateToArticlesTrigger by mutableIntStateOf(0)
        private set
    var navigateToArticlesByEssayTrigger by mutableStateOf<String?>(null)
        private set

    var addTitle by mutableStateOf("")

    var addContent by mutableStateOf("")

    /**
     * Sent to the server as 1 or 0 when an essay is created; showAddEssayDialog resets it from the
     * settings default each time the dialog opens.
     */
    var addSaveAfterExtract by mutableStateOf(true)
    var selectedFileName by mutableStateOf<String?>(null)
        private set
    var isParsingFile by mutableStateOf(false)
        private set

    var showUrlImportBar by mutableStateOf(false)
        private set
    private var _urlImportInput by mutableStateOf("")

    /** 写入时会先规范化输入的链接 */
    var urlImportInput: String
        get() = _urlImportInput
        set(value) {
            _urlImportInput = UrlExtractor.normalizeUrlInput(value)
        }
    var isFetchingUrl by mutableStateOf(false)
        private set
    /**
     * The current page fetch request; its id lets the extraction callbacks drop results that
     * belong to an older request.
     */
    var webFetchTask by mutableStateOf<WebFetchTask?>(null)
        private set

    /**
     * Incremented after page text is filled into the add form, giving the UI a one-shot signal.
     */
    var urlImportNoticeTrigger by mutableIntStateOf(0)
        private set

    var isLoading by mutableStateOf(false)
        private set

    /** 下拉刷新中 */
    var isRefreshing by mutableStateOf(false)
        private set
    var isCreating by mutableStateOf(false)
        private set
    /**
     * Incremented only after an add succeeds and the list refresh that follows it also succeeds.
     */
    var scrollToTopTrigger by mutableIntStateOf(0)
        private set
    /**
     * Pause between a dialog closing and the scroll or navigation trigger being raised.
     */
    private val DIALOG_CLOSE_SETTLE_MS = 48L

    var showDeleteDialog by mutableStateOf(false)
        private set
    var essayToDeleteId by mutableStateOf<String?>(null)
        private set
    var essayToDeleteTitle by mutableStateOf<String?>(null)
        private set
    var isDeleting by mutableStateOf(false)
        private set

    /**
     * Id of the essay whose re-extraction request is in flight, or null; every result branch
     * clears it.
     */
    var recomputingId by mutableStateOf<String?>(null)
        private set

    var showViewEssayDialog by mutableStateOf(false)
        private set
    var viewingEssay by mutableStateOf<SampleEssay?>(null)
        private set
    var isFetchingEssayDetail by mutableStateOf(false)
        private set

    var showViewStyleDialog by mutableStateOf(false)
        private set
    var viewStyleEssayTitle by mutableStateOf("")
        private set
    var viewStyleData by mutableStateOf<ArticleStyleResponse?>(null)
        private set
    var isFetchingStyle by mutableStateOf(false)
        private set
    var viewStyleError by mutableStateOf<String?>(null)
        private set

    /**
     * Set by restoreLastClickedHighlight from lastClickedEssayId, which stays set until
     * clearHighlight.
     */
    var focusedId by mutableStateOf<String?>(null)

    var lastClickedEssayId by mutableStateOf<String?>(null)
        private set

    fun clearFocusedId() { focusedId = null }

    fun markEssayClicked(essayId: String) {
        lastClickedEssayId = essayId
    }

    /**
     * Re-highlights the last clicked essay only if it is still in the current list, so an essay
     * that has gone leaves focusedId unchanged.
     */
    fun restoreLastClickedHighlight() {
        lastClickedEssayId?.let { id ->
            if (essays.any { it.id == id }) {
                focusedId = id
            }
        }
    }

    fun clearHighlight() {
        lastClickedEssayId = null
    }

    /**
     * True when any essay has done == 0; the same done field drives detectDoneCompletion.
     */
    val hasItemsInProgress: Boolean
        get() = essays.any { it.done == 0 }

    /**
     * Titles come out in list order, and selected ids missing from the list are skipped.
     */
    val selectedEssayTitles: List<String>
        get() = essays.filter { selectedIds.contains(it.id) }.map { it.title }

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var generateAdvancedExpanded by mutableStateOf(false)
        private set

    var generateKeyPointsExpanded by mutableStateOf(false)
        private set

    /**
     * The key points section can be open either through the user's own toggle or by following the
     * advanced section through coupling; the private flag records whether the user has toggled it
     * since the dialog opened.
     */
    var generateKeyPointsCoupled by mutableStateOf(false)
        private set
    private var generateKeyPointsManuallyAdjusted = false

    /**
     * Line count reported by the UI for the key points text; above 7, opening or closing the
     * advanced section no longer moves the key points section.
     */
    var generateKeyPointsVisualLines by mutableIntStateOf(1)

    /**
     * A change of profile clears the selection so ids from another profile are not submitted;
     * cached essays are shown first, then the network list replaces them.
     */
    fun init(profileId: String) {
        val profileChanged = this.profileId != profileId
        this.profileId = profileId
        profileName = AppRepository.getStyleProfileById(profileId)?.name ?: ""
        if (profileChanged) selectedIds.clear()
        loadFromCache()
        fetchFromNetwork()
    }

    fun reloadFromCache() {
        loadFromCache()
    }

    /**
     * cancelEssayNotification is called for the id of each essay loaded from the cache.
     */
    private fun loadFromCache() {
        essays = AppRepository.getSampleEssaysByProfileId(profileId)
        cancelEssayNotifications(essays)
    }

    private fun cancelEssayNotifications(list: List<SampleEssay>) {
        for (e in list) NotificationHelper.cancelEssayNotification(e.id)
    }

    /**
     * A profile id that is not an integer makes this return without a request and without touching
     * isLoading. The done values are captured before the list is replaced so detectDoneCompletion
     * can compare the old and new states.
     */
    fun fetchFromNetwork() {
        val pid = profileId.toIntOrNull() ?: return
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            val oldDone = essays.associate { it.id to it.done }
            when (val result = AppRepository.fetchSampleEssaysFromNetwork(pid)) {
                is NetworkResult.Success -> {
                    essays = result.data
                    cancelEssayNotifications(result.data)
                    detectDoneCompletion(oldDone, result.data)
                }
                is NetworkResult.ClientError -> errorMessage = result.message
                is NetworkResult.ServerError -> errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            isLoading = false
        }
    }

    /**
     * Reads only the cache, not the network, and drops the whole selection.
     */
    fun refresh() {
        essays = AppRepository.getSampleEssaysByProfileId(profileId)
        selectedIds.clear()
    }

    /** 下拉刷新：从网络拉取范文数据 */
    fun pullToRefresh() {
        val pid = profileId.toIntOrNull() ?: return
        viewModelScope.launch {
            // The same fetch as fetchFromNetwork, but it drives isRefreshing instead of isLoading
            // so the pull indicator reflects it.
            isRefreshing = true
            errorMessage = null
            val oldDone = essays.associate { it.id to it.done }
            when (val result = AppRepository.fetchSampleEssaysFromNetwork(pid)) {
                is NetworkResult.Success -> {
                    essays = result.data
                    cancelEssayNotifications(result.data)
                    detectDoneCompletion(oldDone, result.data)
                }
                is NetworkResult.ClientError -> errorMessage = result.message
                is NetworkResult.ServerError -> errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            isRefreshing = false
        }
    }

    /**
     * Removing always works; adding is refused with a message when three ids are already held,
     * e.g. with a, b and c selected, toggling d only sets selectionFullMessage.
     */
    fun toggleSelection(id: String) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else if (isSelectionFull) {
            selectionFullMessage = "最多只能选择${MAX_SELECTED_ESSAYS}篇范文"
        } else {
            selectedIds.add(id)
        }
    }

    var selectionFullMessage by mutableStateOf<String?>(null)
        private set

    fun clearSelectionFullMessage() { selectionFullMessage = null }

    fun isSelected(id: String): Boolean = selectedIds.contains(id)

    /**
     * Clears every add form field and any url fetch left from an earlier opening before the dialog
     * shows.
     */
    fun showAddEssayDialog() {
        addTitle = ""
        addContent = ""
        addSaveAfterExtract = SettingsManager.defaultSaveSample == 1
        selectedFileName = null
        isParsingFile = false
        showUrlImportBar = false
        urlImportInput = ""
        webFetchTask = null
        isFetchingUrl = false
        showAddDialog = true
    }

    fun dismissAddDialog() {
        showAddDialog = false
        selectedFileName = null
        showUrlImportBar = false
        urlImportInput = ""
        webFetchTask = null
        isFetchingUrl = false
    }

    fun toggleUrlImportBar() {
        showUrlImportBar = !showUrlImportBar
    }

    /**
     * Checks run in order: blank input, then a missing http or https scheme, then an already
     * running fetch, which is ignored without a message. A new task with the next sequence number
     * is then published, and results come back through onWebPageExtracted or onWebPageFetchFailed
     * with that task id.
     */
    fun fetchFromUrl() {
        val url = urlImportInput.trim()
        if (url.isBlank()) {
            errorMessage = "请输入网页链接"
            return
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            errorMessage = "请输入以 http:// 或 https:// 开头的链接"
            return
        }
        if (isFetchingUrl) return
        isFetchingUrl = true
        errorMessage = null
        web_fetch_seq++
        webFetchTask = WebFetchTask(id = web_fetch_seq, url = url)
    }

    /**
     * Results for a task other than the current one are dropped, e.g. if task 4 was replaced by
     * task 5, a late callback with id 4 returns at once and leaves isFetchingUrl as it is.
     */
    fun onWebPageExtracted(taskId: Long, title: String, content: String) {
        val curTask = webFetchTask ?: return
        if (curTask.id != taskId) return
        webFetchTask = null
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            errorMessage = "该网页无可提取的文字内容"
            isFetchingUrl = false
            return
        }
        // The title is cut to the app's title limit, and the content to 2500 characters when
        // TokenManager.userType is 0, or to 5000 for any other value.
        addTitle = title.take(AppConstants.MAX_TITLE_LENGTH)
        addContent = trimmed.take(if (TokenManager.userType == 0) 2500 else 5000)
        urlImportNoticeTrigger++
        isFetchingUrl = false
    }

    fun onWebPageFetchFailed(taskId: Long, message: String) {
        val curTask = webFetchTask ?: return
        if (curTask.id != taskId) return
        webFetchTask = null
        errorMessage = message
        isFetchingUrl = false
    }

    /**
     * Only ever increases, so each WebFetchTask gets an id not used by any earlier task in this
     * ViewModel.
     */
    private var web_fetch_seq = 0L

    /**
     * Reading runs on the IO dispatcher while isParsingFile is set; the finally block clears it
     * after success, blank content or any exception.
     */
    fun onFileSelected(context: Context, uri: Uri) {
        viewModelScope.launch {
            isParsingFile = true
            errorMessage = null
            try {
                val fileName = getFileNameFromUri(context, uri)
                selectedFileName = fileName

                val extracted = withContext(Dispatchers.IO) {
                    readFileContent(context, uri, fileName)
                }
                if (extracted.isBlank()) {
                    errorMessage = "该文件无可提取的文字内容"
                    selectedFileName = null
                } else {
                    if (fileName != null) {
                        // The title is the file name without its last extension, e.g. notes.v2.txt
                        // gives notes.v2; a name like .txt leaves a blank stem, so the whole name
                        // is used.
                        addTitle = fileName.substringBeforeLast(".").ifBlank { fileName }.take(AppConstants.MAX_TITLE_LENGTH)
                    }
                    if (extracted.isNotBlank()) {
                        // The same length rule as for web pages: 2500 characters when userType is
                        // 0, otherwise 5000.
                        addContent = extracted.take(if (TokenManager.userType == 0) 2500 else 5000)
                    }
                }
            } catch (e: Exception) {
                errorMessage = "文件解析失败: ${e.message}"
                selectedFileName = null
            } finally {
                isParsingFile = false
            }
        }
    }

    /**
     * Asks the content resolver for the display name in the first row; with no cursor, no such
     * column, no row or a null value it falls back to the last path segment, which may itself be
     * null.
     */
    private fun getFileNameFromUri(context: Context, uri: Uri): String? {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            val idx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && it.moveToFirst()) {
                it.getString(idx)?.let { name -> return name }
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Does nothing when the content is blank, the title exceeds the limit or the profile id is not
     * numeric. After the server creates the essay, a pending task of type 0 is stored for its id
     * and the list is fetched again; only when that fetch succeeds is the selection cleared and a
     * scroll to the top requested.
     */
    fun addEssay() {
        if (addContent.isBlank() || addTitle.length > AppConstants.MAX_TITLE_LENGTH) return
        val pid = profileId.toIntOrNull() ?: return
        viewModelScope.launch {
            val startTime = System.currentTimeMillis()
            isCreating = true
            errorMessage = null
            PermissionRequester.requestNotificationPermission()
            var shouldScroll = false
            val trimmedTitle = addTitle.trim()
            val trimmedContent = addContent.trim()
            when (val result = AppRepository.createSampleEssayToNetwork(pid, trimmedTitle, trimmedContent, if (addSaveAfterExtract) 1 else 0)) {
                is NetworkResult.Success -> {
                    SettingsManager.addEssayHintDismissed = true
                    val createdId = result.data.id
                    // Failures of the pending-task calls are swallowed, so they cannot turn an
                    // essay the server already created into an error.
                    try { PendingTaskRepository.deleteByTaskTypeAndTargetId(0, createdId) } catch (_: Exception) {}
                    try { PendingTaskRepository.insertTask(0, createdId) } catch (_: Exception) {}
                    isLoading = true
                    val oldDone = essays.associate { it.id to it.done }
                    when (val refreshResult = AppRepository.fetchSampleEssaysFromNetwork(pid)) {
                        is NetworkResult.Success -> {
                            essays = refreshResult.data
                            selectedIds.clear()
                            detectDoneCompletion(oldDone, refreshResult.data)
                            shouldScroll = true
                        }
                        is NetworkResult.ClientError -> errorMessage = refreshResult.message
                        is NetworkResult.ServerError -> errorMessage = if (refreshResult.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${refreshResult.message}"
                    }
                    isLoading = false
                }
                is NetworkResult.ClientError -> errorMessage = result.message
                is NetworkResult.ServerError -> errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            val elapsed = System.currentTimeMillis() - startTime
            // Keeps isCreating on for at least 300 ms, e.g. a call finishing in 120 ms waits
            // another 180 ms; slower calls do not wait.
            if (elapsed < 300) delay(300 - elapsed)
            isCreating = false
            if (shouldScroll) {
                // The scroll fires only after isCreating has cleared and a short pause has passed.
                delay(DIALOG_CLOSE_SETTLE_MS)
                scrollToTopTrigger++
            }
        }
    }

    /**
     * Resets every generate field, taking style tendency and length from settings, then starts
     * loading materials; the list selection is left as it is because it becomes the style source.
     */
    fun openGenerateDialog() {
        generateTitle = ""
        generateContent = ""
        generateExtraRule = ""
        generateStyleTendency = SettingsManager.defaultStyleTendency
        generateContentScope = SettingsManager.defaultGenerationLength
        generateResult = null
        generateError = null
        generateMaterialDropdownExpanded = false
        generateMaterials = emptyList()
        generateSelectedMaterialIds.clear()
        generateMaterialUsageMode = 0
        generateAdvancedExpanded = false
        generateKeyPointsExpanded = false
        generateKeyPointsCoupled = false
        generateKeyPointsManuallyAdjusted = false
        generateKeyPointsVisualLines = 1
        showGenerateDialog = true
        fetchGenerateMaterials()
    }

    /**
     * Only a successful result replaces generateMaterials; on failure the list keeps its previous
     * value.
     */
    fun fetchGenerateMaterials() {
        viewModelScope.launch {
            val result = MaterialRepository.fetchMaterials()
            if (result is NetworkResult.Success) generateMaterials = result.data
        }
    }

    /**
     * Hands the currently chosen ids to the shared picker state so the picker can start from them.
     */
    fun openMaterialPicker() {
        MaterialPickerState.setPendingIncomingIds(generateSelectedMaterialIds.toList())
    }

    /**
     * Does nothing unless the picker left a result. Ids and names are paired by position, so extra
     * entries in the longer list are dropped; the resulting stub materials replace the list, and
     * their ids become the whole selection.
     */
    fun consumeMaterialPickerResult() {
        if (MaterialPickerState.hasPending) {
            val (ids, names) = MaterialPickerState.consume()
            generateSelectedMaterialIds.clear()
            generateMaterials = emptyList()
            generateMaterials = ids.zip(names).map { (id, name) ->
                Material(id = id, profileId = profileId, title = name)
            }
            generateSelectedMaterialIds.addAll(ids)
            if (ids.isEmpty()) {
                generateMaterialUsageMode = 0
            }
        }
    }

    /**
     * Makes this essay the only style source before the generate dialog opens.
     */
    fun mimicEssay(essay: SampleEssay) {
        selectedIds.clear()
        selectedIds.add(essay.id)
        openGenerateDialog()
    }

    fun viewGeneratedArticles(essay: SampleEssay) {
        navigateToArticlesByEssayTrigger = essay.id
    }

    /**
     * Closes the dialog and resets the result, the error and the key points layout, but keeps the
     * typed title, content and materials; openGenerateDialog clears those.
     */
    fun dismissGenerateDialog() {
        showGenerateDialog = false
        generateResult = null
        generateError = null
        generateAdvancedExpanded = false
        generateKeyPointsExpanded = false
        generateKeyPointsCoupled = false
        generateKeyPointsManuallyAdjusted = false
        generateKeyPointsVisualLines = 1
    }

    fun updateGenerateTitle(value: String) { generateTitle = value.take(AppConstants.MAX_TITLE_LENGTH) }
    /**
     * The title is clipped to the limit, while content and extra rule reject any edit longer than
     * 1000 characters instead of clipping it, so the last valid text stays.
     */
    fun updateGenerateContent(value: String) { if (value.length <= 1000) generateContent = value }
    fun updateGenerateExtraRule(value: String) { if (value.length <= 1000) generateExtraRule = value }
    fun updateGenerateStyleTendency(value: Int) { generateStyleTendency = value }
    fun updateGenerateContentScope(value: Int) { generateContentScope = value }
    fun updateGenerateMaterialDropdownExpanded(expanded: Boolean) { generateMaterialDropdownExpanded = expanded }
    fun updateGenerateMaterialUsageMode(value: Int) { generateMaterialUsageMode = value }
    /**
     * While the key points text takes at most 7 lines, opening the advanced section also opens key
     * points through coupling, unless the user has toggled key points and left them open. If the
     * user toggled them but they are now closed, the manual flag is reset and coupling follows
     * again: with manual true, expanded false and coupled false, opening advanced clears manual
     * and sets coupled to true.
     */
    fun updateGenerateAdvancedExpanded(expanded: Boolean) {
        generateAdvancedExpanded = expanded
        if (generateKeyPointsVisualLines <= 7) {
            val keyPointsCollapsed = !generateKeyPointsExpanded && !generateKeyPointsCoupled
            if (!generateKeyPointsManuallyAdjusted || keyPointsCollapsed) {
                if (generateKeyPointsManuallyAdjusted && keyPointsCollapsed) generateKeyPointsManuallyAdjusted = false
                generateKeyPointsCoupled = expanded
            }
        }
    }
    /**
     * A click on a section that is open through coupling closes it fully; otherwise it flips the
     * user's own expanded state. Either way the manual flag is set, which limits what later
     * advanced toggles do.
     */
    fun toggleGenerateKeyPointsExpanded() {
        generateKeyPointsManuallyAdjusted = true
        if (generateKeyPointsCoupled) {
            generateKeyPointsCoupled = false
            generateKeyPointsExpanded = false
        } else {
            generateKeyPointsExpanded = !generateKeyPointsExpanded
        }
    }

    /**
     * Needs a title or key points. Selected ids that are not numeric are dropped from styleIds,
     * and a non-numeric profile id is sent as 0. On success the dialog closes and the navigation
     * trigger is bumped after the settle pause; isGenerating stays on for at least 300 ms.
     */
    fun submitGenerate() {
        if (generateTitle.isBlank() && generateContent.isBlank()) {
            generateError = "标题和文章要点，至少需要填写一项"
            return
        }
        val styleIds = selectedIds.mapNotNull { it.toIntOrNull() }
        Log.d("SampleEssayVM", "submitGenerate: selectedIds=$selectedIds → styleIds=$styleIds")
        viewModelScope.launch {
            val startTime = System.currentTimeMillis()
            isGenerating = true
            generateError = null
            PermissionRequester.requestNotificationPermission()
            val pid = profileId.toIntOrNull() ?: 0
            val materialIds = generateSelectedMaterialIds.mapNotNull { it.toIntOrNull() }
            when (val result = AppRepository.submitGenerateArticle(
                pid, generateTitle.trim(), generateContent.trim(), styleIds, generateExtraRule.trim(),
                generateStyleTendency, generateContentScope,
                materialIds, generateMaterialUsageMode, 0, null)) {
                is NetworkResult.Success -> {
                    dismissGenerateDialog()
                    delay(DIALOG_CLOSE_SETTLE_MS)
                    navigateToArticlesTrigger++
                }
                is NetworkResult.ClientError -> generateError = result.message
                is NetworkResult.ServerError -> generateError = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed < 300) delay(300 - elapsed)
            isGenerating = false
        }
    }

    fun clearGenerateResult() { generateResult = null }
    fun clearGenerateError() { generateError = null }
    fun clearError() { errorMessage = null }

    /**
     * Stores the id and title for the confirmation dialog; nothing is deleted until confirmDelete.
     */
    fun requestDelete(essay: SampleEssay) {
        essayToDeleteId = essay.id
        essayToDeleteTitle = essay.title
        showDeleteDialog = true
    }
    fun dismissDeleteDialog() {
        showDeleteDialog = false
        essayToDeleteId = null
        essayToDeleteTitle = null
    }

    /**
     * Only essays found in the old map with a done value other than 1 that now have done 1 count;
     * ids missing from the old map default to 1 and are skipped. Example: with old {a: 0, b: 1},
     * and a, b and a new c all at done 1, only a matches. The matches go to the top-level
     * detectDoneCompletion in a new coroutine.
     */
    private fun detectDoneCompletion(oldDoneMap: Map<String, Int>, newList: List<SampleEssay>) {
        val newlyDone = newList.filter {
            it.done == 1 && (oldDoneMap[it.id] ?: 1) != 1
        }
        if (newlyDone.isEmpty()) return
        viewModelScope.launch { com.ralrazo.aiwriter.ui.screens.sampleessay.detectDoneCompletion(newlyDone) }
    }

    /**
     * Uses the id captured by requestDelete; a missing or non-numeric id returns without closing
     * the dialog. On success the id leaves the selection and a new network load starts in its own
     * coroutine. The dialog closes after any result, and essayToDeleteId is still set when the id
     * is removed from the selection.
     */
    fun confirmDelete() {
        val id = essayToDeleteId ?: return
        val intId = id.toIntOrNull() ?: return
        viewModelScope.launch {
            isDeleting = true
            errorMessage = null
            when (val result = AppRepository.deleteSampleEssayFromNetwork(intId)) {
                is NetworkResult.Success -> { selectedIds.remove(essayToDeleteId ?: ""); fetchFromNetwork() }
                is NetworkResult.ClientError -> errorMessage = result.message
                is NetworkResult.ServerError -> errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            isDeleting = false
            dismissDeleteDialog()
        }
    }

    /**
     * Marks the essay as recomputing; on success it records a pending task of type 0 for it and
     * reloads the cached list rather than the network list.
     */
    fun reExtractEssay(essayId: String) {
        val intId = essayId.toIntOrNull() ?: return
        viewModelScope.launch {
            recomputingId = essayId
            errorMessage = null
            when (val result = AppRepository.reExtractSampleEssay(intId)) {
                is NetworkResult.Success -> {
                    try { PendingTaskRepository.deleteByTaskTypeAndTargetId(0, essayId) } catch (_: Exception) {}
                    try { PendingTaskRepository.insertTask(0, essayId) } catch (_: Exception) {}
                    reloadFromCache()
                    recomputingId = null
                }
                is NetworkResult.ClientError -> { errorMessage = result.message; recomputingId = null }
                is NetworkResult.ServerError -> { errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"; recomputingId = null }
            }
        }
    }

    /**
     * Cached content with non-blank text opens the dialog at once, but the network detail is still
     * fetched and replaces it when it arrives; the loading flag is set only when there is no
     * cached text. Errors are shown only in that case, so a failed fetch leaves a cached essay on
     * screen without a message.
     */
    fun viewEssayContent(essay: SampleEssay) {
        val intId = essay.id.toIntOrNull() ?: return
        viewModelScope.launch {
            errorMessage = null
            val cachedEssay = AppRepository.getSampleEssayById(essay.id)
            val cachedContent = cachedEssay?.content
            if (cachedEssay != null && !cachedContent.isNullOrBlank()) {
                viewingEssay = cachedEssay
                showViewEssayDialog = true
            } else {
                isFetchingEssayDetail = true
            }
            when (val result = AppRepository.fetchSampleEssayDetailFromNetwork(intId)) {
                is NetworkResult.Success -> {
                    viewingEssay = result.data
                    showViewEssayDialog = true
                }
                is NetworkResult.ClientError -> { if (cachedContent.isNullOrBlank()) errorMessage = result.message }
                is NetworkResult.ServerError -> { if (cachedContent.isNullOrBlank()) errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}" }
            }
            isFetchingEssayDetail = false
        }
    }
    fun dismissViewEssayDialog() { showViewEssayDialog = false; viewingEssay = null }

    /**
     * The dialog opens at once with old data and errors cleared, then fills in from the network or
     * shows the failure in viewStyleError instead of errorMessage.
     */
    fun viewEssayStyle(essay: SampleEssay) {
        val intId = essay.id.toIntOrNull() ?: return
        viewStyleEssayTitle = essay.title
        viewStyleData = null
        viewStyleError = null
        showViewStyleDialog = true
        viewModelScope.launch {
            isFetchingStyle = true
            when (val result = AppRepository.fetchArticleStyle(intId)) {
                is NetworkResult.Success -> viewStyleData = result.data
                is NetworkResult.ClientError -> viewStyleError = result.message
                is NetworkResult.ServerError -> viewStyleError = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            isFetchingStyle = false
        }
    }
    fun dismissViewStyleDialog() { showViewStyleDialog = false; viewStyleData = null; viewStyleError = null }

    companion object {
        /**
         * Limit on selected style essays, used by isSelectionFull and in the message shown when
         * the selection is full.
         */
        const val MAX_SELECTED_ESSAYS = 3
    }
}
