/*
 * Holds the state for a paged list of generated articles and its dialogs (free writing, import,
 * delete, rename, title recommendation) as Compose snapshot state, so reads in the UI recompose
 * when methods here change it. Init shows the cached list from AppRepository, then refresh,
 * pullToRefresh and loadMore fetch pages of 20 using the free filter, category profile id and
 * search keyword, which are mirrored into AppRepository's filter fields. After a fetch, done,
 * paragraphDone and titleDone are compared with the previous snapshot to find newly finished work,
 * which drives badge sets backed by PendingTaskRepository. Pending list jobs are cancelled before
 * each new request and on user switch.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.PendingTaskRepository
import com.ralrazo.aiwriter.ui.components.WebFetchTask
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.PermissionRequester
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.UrlExtractor
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most public state here has a private setter, so only these methods change it. The exceptions are
 * articles, freeWritingError and titleMessage (internal setters) and focusedId, importTitle,
 * importContent, titleSearchInput, freeWritingKeyPointsVisualLines and sampleHintBaselineCount
 * (fully public).
 */
class RecentGeneratedViewModel : ViewModel() {

  companion object {
    private const val TAG = "RecentGenVM"
    /** 筛选菜单中"自定义风格"的名字，用于判断分类筛选选中项 */
    private const val CUSTOM_CATEGORY_NAME = "自定义风格"
    /** 粘贴后检查内容中链接前的等待时间 */
    private const val PASTE_URL_CHECK_DELAY_MS = 700L
  }

  // ---- 文章列表 ----

  var articles by mutableStateOf<List<GeneratedArticle>>(emptyList())
    /**
     * Every path in this class assigns a new list instead of mutating the old one, so each change
     * is a new snapshot value that observers see.
     */
    internal set
  var isLoading by mutableStateOf(false)
    private set
  var isRefreshing by mutableStateOf(false)
    private set
  /**
   * Offset of the next page request: set back to 0 by refresh, pullToRefresh, filter changes and
   * user switch, advanced by 20 in loadMore, and restored to the pre-request value when a page
   * request fails.
   */
  var currentOffset by mutableIntStateOf(0)
    private set
  /**
   * Starts true and is set back to true whenever the list restarts from offset 0; otherwise it
   * takes the server's hasMore, and loadMore does nothing while it is false.
   */
  var hasMore by mutableStateOf(true)
    private set
  var isLoadingMore by mutableStateOf(false)
    private set
  var errorMessage by mutableStateOf<String?>(null)
    private set

  /** 刷新请求对应的 Job，用户切换时取消以阻止旧用户数据写入 */
  private var refreshJob: Job? = null

  /** 加载更多对应的 Job，用户切换时一并取消 */
  private var loadMoreJob: Job? = null

  /** 已处理的用户切换 tick，避免重复处理 */
  private var lastHandledUserTick: Int = 0

  // ---- 手动刷新触发信号 ----
  var forceRefreshTrigger by mutableIntStateOf(0)
    private set

  /**
   * The counter changes on every request so an effect keyed on it runs again, while the pending
   * flag lets the UI act once through consumeScrollToTop. triggerScrollToTop and
   * requestScrollToTop set both; onUserSwitched sets them back to 0 and false.
   */
  var scrollToTopTrigger by mutableIntStateOf(0)
    private set
  var pendingScrollToTop by mutableStateOf(false)
    private set

  // ---- 标签页切换通知滚动 ----
  var tabScrollTrigger by mutableIntStateOf(0)
    private set
  var pendingTabScroll by mutableStateOf(false)
    private set

  /** 最近点击的文章 id，用于列表高亮 */
  var lastClickedArticleId by mutableStateOf<String?>(null)
    private set

  /**
   * Publicly writable; submitAdoptTitle sets it to the article whose title was just adopted, and
   * clearFocusedId and onUserSwitched clear it.
   */
  var focusedId by mutableStateOf<String?>(null)

  /**
   * With rebuild = false only the stored position changes and scrollRestoreTrigger stays the same,
   * so an observer keyed on the trigger does not apply the zeroed position until the next bump.
   */
  fun resetScrollForGeneration(rebuild: Boolean = true) {
    // 复位保存的滚动位置，rebuild 时通知 UI 重新应用
    savedScrollIndex = 0
    savedScrollOffset = 0
    if (rebuild) scrollRestoreTrigger++
  }

  /**
   * Consuming sets the counter back to 0 instead of decrementing it, so several triggers made
   * before one consumption count as a single refresh request.
   */
  fun triggerForceRefresh() { forceRefreshTrigger++ }

  fun consumeForceRefreshTrigger() { forceRefreshTrigger = 0 }

  // ---- 列表滚动位置 ----
  var savedScrollIndex by mutableIntStateOf(0)
    private set

  var savedScrollOffset by mutableIntStateOf(0)
    private set

  /**
   * Only ever incremented here (by saveScrollPosition, requestScrollToTop,
   * resetScrollForGeneration with rebuild and onUserSwitched), never reset, so each bump is a new
   * value for observers.
   */
  var scrollRestoreTrigger by mutableIntStateOf(0)
    private set

  /** 读取并清除待执行的"滚回顶部"信号 */
  fun consumeScrollToTop(): Boolean {
    // Read-and-clear: a second call returns false until the next trigger sets the flag again.
    val value = pendingScrollToTop
    pendingScrollToTop = false
    return value
  }

  /**
   * 请求滚回顶部：设置滚动信号，并把保存的滚动位置复位为 (0,0)，
   * 递增 [scrollRestoreTrigger] 让 UI 重新应用保存位置。
   */
  private fun requestScrollToTop() {
    pendingScrollToTop = true
    scrollToTopTrigger++
    savedScrollIndex = 0
    savedScrollOffset = 0
    scrollRestoreTrigger++
  }

  /**
   * Unlike requestScrollToTop, this leaves the saved index, offset and scrollRestoreTrigger
   * unchanged.
   */
  fun triggerScrollToTop() {
    scrollToTopTrigger++
    pendingScrollToTop = true
  }

  fun consumeTabScroll(): Boolean {
    val value = pendingTabScroll
    pendingTabScroll = false
    return value
  }

  fun triggerTabScroll() {
    tabScrollTrigger++
    pendingTabScroll = true
  }

  /**
   * Saving also bumps scrollRestoreTrigger, so every save is a change that observers of the
   * trigger see.
   */
  fun saveScrollPosition(index: Int, offset: Int) {
    savedScrollIndex = index
    savedScrollOffset = offset
    scrollRestoreTrigger++
  }

  fun clearFocusedId() {
    focusedId = null
  }

  fun markArticleClicked(articleId: String) {
    lastClickedArticleId = articleId
  }

  fun clearHighlight() {
    lastClickedArticleId = null
  }

  var showFreeWritingDialog by mutableStateOf(false)
    private set

  /**
   * Resets every dialog field so each opening starts clean. The prefill is cut to 1000 characters,
   * the same limit updateFreeWritingContent enforces. Style and length come from SettingsManager
   * defaults. The selected material ids list is a val, so it is cleared in place.
   * isLoadingSystemProfile is set to true before initFreeWritingDialog runs, and that call sets it
   * back to false at once only if a cached system profile exists.
   */
  fun openFreeWritingDialog(prefillPoints: String = "") {
    freeWritingTitle = ""
    freeWritingContent = prefillPoints.take(1000)
    freeWritingExtraRule = ""
    freeWritingStyleTendency = SettingsManager.defaultStyleTendency
    freeWritingContentScope = SettingsManager.defaultGenerationLength
    freeWritingAdvancedExpanded = false
    freeWritingKeyPointsExpanded = false
    freeWritingKeyPointsCoupled = false
    freeWritingKeyPointsManuallyAdjusted = false
    freeWritingKeyPointsVisualLines = 1
    freeWritingError = null
    freeWritingEssayTitle = ""
    // 重置范文选择（每次打开都是干净状态）
    freeWritingSelectedEssayIds = emptyList()
    freeWritingSelectedEssayTitles = emptyList()
    freeWritingNoReference = true
    freeWritingSelectedProfileId = null
    showEssayPicker = false
    // 重置自定义素材选择
    freeWritingMaterialDropdownExpanded = false
    freeWritingMaterials = emptyList()
    freeWritingSelectedMaterialIds.clear()
    freeWritingMaterialUsageMode = 0
    showFreeWritingDialog = true
    isLoadingSystemProfile = true
    initFreeWritingDialog()
  }

  // ---- 对话框：系统画像相关 ----
  var isLoadingSystemProfile by mutableStateOf(false)
    private set
  /**
   * 0 means no system profile has been applied yet. submitImport refuses to run while it is 0, and
   * showImportArticleDialog starts a profile load in that case.
   */
  var freeWritingProfileId by mutableIntStateOf(0)
    private set
  var freeWritingArticleId by mutableIntStateOf(0)
    private set
  var freeWritingEssayTitle by mutableStateOf("")
    private set

  /**
   * The essay title is taken from the local sample-essay cache and becomes empty when the essay is
   * not cached. After a network refresh, fetchEssayTitle may replace it.
   */
  private fun applySystemProfileData(data: SystemProfileResponse) {
    freeWritingProfileId = data.profileId
    freeWritingArticleId = data.articleId
    // 从本地范文缓存读取标题
    freeWritingEssayTitle = AppRepository.getSampleEssayById(data.articleId.toString())?.title.orEmpty()
  }

  /**
   * Only a successful fetch changes the title; on any failure the title set by
   * applySystemProfileData stays and the result is just logged.
   */
  private suspend fun fetchEssayTitle(articleId: Int) {
    val essayResult = AppRepository.fetchSampleEssayDetailFromNetwork(articleId)
    if (essayResult is NetworkResult.Success) {
      freeWritingEssayTitle = essayResult.data.title
    } else {
      Log.w(TAG, "initFreeWritingDialog: 获取范文标题失败 articleId=$articleId, result=$essayResult")
    }
  }

  /**
   * Loads the cache first, then the network. With a cached profile the dialog is usable at once,
   * and a later network failure is only logged. Without one, a ClientError or ServerError becomes
   * freeWritingError. On success the loading flag stays true until the essay title request also
   * returns. Example: no cache and a network-type ServerError shows the network message, and
   * isLoadingSystemProfile becomes false.
   */
  fun initFreeWritingDialog() {
    val cached = AppRepository.getCachedSystemProfile()
    if (cached != null) {
      applySystemProfileData(cached)
      isLoadingSystemProfile = false
    }
    viewModelScope.launch {
      when (val profileResult = AppRepository.fetchSystemProfile()) {
        is NetworkResult.Success -> {
          applySystemProfileData(profileResult.data)
          fetchEssayTitle(profileResult.data.articleId)
          isLoadingSystemProfile = false
        }
        is NetworkResult.ClientError -> {
          if (cached == null) {
            freeWritingError = "加载系统画像失败: ${profileResult.message}"
          } else {
            Log.w(TAG, "刷新系统画像失败: ${profileResult.message}，继续使用缓存")
          }
          isLoadingSystemProfile = false
        }
        is NetworkResult.ServerError -> {
          if (cached == null) {
            freeWritingError = if (profileResult.isNetworkError) "网络异常，请稍后重试"
            else "加载系统画像失败: ${profileResult.message}"
          } else {
            Log.w(TAG, "刷新系统画像异常: ${profileResult.message}，继续使用缓存")
          }
          isLoadingSystemProfile = false
        }
      }
    }
  }

  /**
   * Leaves the entered title, points and selections in place; openFreeWritingDialog resets them
   * the next time the dialog opens.
   */
  fun dismissFreeWritingDialog() {
    showFreeWritingDialog = false
    freeWritingError = null
    freeWritingAdvancedExpanded = false
    freeWritingKeyPointsExpanded = false
    freeWritingKeyPointsCoupled = false
    freeWritingKeyPointsManuallyAdjusted = false
    freeWritingKeyPointsVisualLines = 1
  }

  var showEssayPicker by mutableStateOf(false)
    private set

  fun openEssayPicker() { showEssayPicker = true }

  /** 范文选择弹窗确认回调 */
  fun onEssayPickerConfirm(
    selectedIds: List<String>,
    selectedTitles: List<String>,
    selectedProfileId: String?,
    noReference: Boolean,
  ) {
    // Stores the picker result as given. submitFreeWriting then uses these essays only when
    // noReference is false and at least one id was chosen.
    freeWritingSelectedEssayIds = selectedIds
    freeWritingSelectedEssayTitles = selectedTitles
    freeWritingSelectedProfileId = selectedProfileId
    freeWritingNoReference = noReference
    showEssayPicker = false
  }

  fun dismissEssayPicker() { showEssayPicker = false }

  // ---- 自由写作参考范文 / 导入文章 ----
  var freeWritingSelectedEssayIds by mutableStateOf<List<String>>(emptyList())
    private set
  var freeWritingSelectedEssayTitles by mutableStateOf<List<String>>(emptyList())
    private set
  var freeWritingNoReference by mutableStateOf(true)
    private set
  var freeWritingSelectedProfileId by mutableStateOf<String?>(null)
    private set
  var freeWritingMaterialDropdownExpanded by mutableStateOf(false)
    private set
  var freeWritingMaterials by mutableStateOf<List<Material>>(emptyList())
    private set
  /**
   * A val snapshot list that is changed in place with clear and addAll. Ids are kept as strings
   * and parsed with toIntOrNull at submit, so entries that are not numbers are dropped from the
   * request.
   */
  val freeWritingSelectedMaterialIds: SnapshotStateList<String> = mutableStateListOf()
  /**
   * Set back to 0 when the material picker returns no ids, and on every dialog opening.
   */
  var freeWritingMaterialUsageMode by mutableStateOf(0)
    private set

  var showImportDialog by mutableStateOf(false)
    private set
  var importTitle by mutableStateOf("")
  var importContent by mutableStateOf("")
  /**
   * Read at each use, so it follows the current TokenManager.userType: -1 gets 10,000 characters
   * and any other value gets 5,000. Shared text, web and file content are cut with take() to this
   * length. Example: a 12,000-character file with userType 0 keeps its first 5,000 characters.
   */
  internal val importContentMaxLength: Int
    get() = if (TokenManager.userType == -1) 10_000 else 5_000
  /** 本次导入草稿的来源，保存时原样提交给服务端。 */
  var importSource by mutableStateOf("text")
    private set
  var importError by mutableStateOf<String?>(null)
    private set
  var isImporting by mutableStateOf(false)
    private set
  var importSelectedFileName by mutableStateOf<String?>(null)
    private set
  var isImportParsingFile by mutableStateOf(false)
    private set
  var showUrlImportBar by mutableStateOf(false)
    private set
  private var _urlImportInput by mutableStateOf("")
  /**
   * Every write goes through UrlExtractor.normalizeUrlInput, including the empty-string resets in
   * the dialog open and dismiss methods.
   */
  var urlImportInput: String
    get() = _urlImportInput
    set(value) {
      _urlImportInput = UrlExtractor.normalizeUrlInput(value)
    }
  var isFetchingUrl by mutableStateOf(false)
    private set
  /** 粘贴/分享文本中需要二次确认是否抓取的链接 */
  var pendingSharedTextUrl by mutableStateOf<String?>(null)
    private set

  /** 待确认链接的域名（小写，去掉 www. 前缀），无法解析时为 null */
  val pendingSharedTextUrlDomain: String?
    get() = pendingSharedTextUrl
      ?.let { Uri.parse(it).host }
      ?.lowercase(Locale.ROOT)
      ?.removePrefix("www.")
      ?.takeIf { it.isNotBlank() }

  /** 粘贴/分享文本中的"发现 URL"确认弹窗显隐 */
  var showSharedTextUrlConfirm by mutableStateOf(false)
    private set

  /** 粘贴后延迟检查内容中的链接，决定是否弹出 URL 抓取确认。 */
  private var pasteUrlCheckJob: Job? = null

  /**
   * 网页内容提取任务。
   * [fetchFromUrl] 时赋值，由 UI 执行提取，
   * 完成后通过 [onWebPageExtracted] / [onWebPageFetchFailed] 清空。
   */
  var webFetchTask by mutableStateOf<WebFetchTask?>(null)
    private set

  /**
   * Gives each WebFetchTask a fresh id. The extraction callbacks ignore any id that does not match
   * the current task, so a late result from an earlier URL cannot overwrite a later one. The
   * counter is never reset.
   */
  private var webFetchSeq: Long = 0L

  /** URL 输入栏展开时是否自动聚焦输入框 */
  var urlImportBarAutoFocus by mutableStateOf(true)
    private set

  /** 网页内容提取成功后递增，供 UI 提示。 */
  var importUrlNoticeTrigger by mutableStateOf(0)
    private set

  /**
   * Clears all import and URL state and cancels any pending paste check before showing the dialog.
   * When no system profile has been applied (id 0), it starts the same profile load the
   * free-writing dialog uses, because submitImport needs freeWritingProfileId.
   */
  fun showImportArticleDialog() {
    importTitle = ""
    importContent = ""
    importSource = "text"
    importError = null
    importSelectedFileName = null
    isImportParsingFile = false
    showUrlImportBar = false
    urlImportBarAutoFocus = true
    urlImportInput = ""
    webFetchTask = null
    isFetchingUrl = false
    pendingSharedTextUrl = null
    showSharedTextUrlConfirm = false
    pasteUrlCheckJob?.cancel()
    pasteUrlCheckJob = null
    showImportDialog = true
    if (freeWritingProfileId == 0) {
      initFreeWritingDialog()
    }
  }

  /**
   * The URL is assigned after showImportArticleDialog, which clears the input. Autofocus is turned
   * off because fetching starts immediately, and fetchFromUrl's checks still apply to the shared
   * URL.
   */
  fun showSharedUrlImport(url: String) {
    showImportArticleDialog()
    urlImportInput = url
    showUrlImportBar = true
    urlImportBarAutoFocus = false
    fetchFromUrl()
  }

  /**
   * The title is cut to MAX_TITLE_LENGTH and the cleaned content to importContentMaxLength. An
   * embedded URL only opens the confirmation prompt; nothing is fetched until
   * confirmSharedTextUrlFetch.
   */
  fun showSharedContentImport(title: String, content: String, embeddedUrl: String? = null, source: String = "text") {
    showImportArticleDialog()
    importTitle = title.take(AppConstants.MAX_TITLE_LENGTH)
    importContent = ParagraphSplitter.stripInvisibleBlankLines(content).take(importContentMaxLength)
    importSource = source
    if (embeddedUrl != null) {
      pendingSharedTextUrl = embeddedUrl
      showSharedTextUrlConfirm = true
    }
  }

  /**
   * Debounces paste: each call cancels the previous check, so two pastes 300 ms apart lead to one
   * check 700 ms after the second. The fetching and confirm flags are checked both before and
   * after the delay because a fetch or prompt may start during the wait. Nothing happens if no
   * dominant URL is found.
   */
  fun onImportContentPasted() {
    pasteUrlCheckJob?.cancel()
    pasteUrlCheckJob = null
    if (isFetchingUrl || showSharedTextUrlConfirm) return
    pasteUrlCheckJob = viewModelScope.launch {
      delay(PASTE_URL_CHECK_DELAY_MS)
      if (isFetchingUrl || showSharedTextUrlConfirm) return@launch
      val url = UrlExtractor.extractDominantUrl(importContent) ?: return@launch
      pendingSharedTextUrl = url
      showSharedTextUrlConfirm = true
    }
  }

  fun confirmSharedTextUrlFetch() {
    val url = pendingSharedTextUrl ?: return
    showSharedTextUrlConfirm = false
    pendingSharedTextUrl = null
    urlImportInput = url
    showUrlImportBar = true
    urlImportBarAutoFocus = false
    fetchFromUrl()
  }

  fun dismissSharedTextUrlConfirm() {
    showSharedTextUrlConfirm = false
    pendingSharedTextUrl = null
  }

  /**
   * Clearing webFetchTask makes late extraction callbacks find null and return. Title, content and
   * source are left as they are; showImportArticleDialog resets them on the next opening.
   */
  fun dismissImportDialog() {
    showImportDialog = false
    importSelectedFileName = null
    importError = null
    showUrlImportBar = false
    urlImportBarAutoFocus = true
    urlImportInput = ""
    pasteUrlCheckJob?.cancel()
    pasteUrlCheckJob = null
    webFetchTask = null
    isFetchingUrl = false
    pendingSharedTextUrl = null
    showSharedTextUrlConfirm = false
  }

  fun clearImportError() {
    importError = null
  }

  /**
   * Autofocus follows visibility, so opening the bar by hand focuses the input, unlike the shared
   * and confirmed URL paths, which open it without focus.
   */
  fun toggleUrlImportBar() {
    showUrlImportBar = !showUrlImportBar
    urlImportBarAutoFocus = showUrlImportBar
  }

  /**
   * Checks run in order: blank, then scheme, then an ongoing fetch. An invalid URL therefore still
   * reports an error while another fetch is running. A valid URL only publishes a new
   * WebFetchTask; the UI performs the extraction and reports back through onWebPageExtracted or
   * onWebPageFetchFailed with the task id.
   */
  fun fetchFromUrl() {
    val url = urlImportInput.trim()
    if (url.isBlank()) {
      importError = "请输入网页链接"
      return
    }
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      importError = "请输入以 http:// 或 https:// 开头的链接"
      return
    }
    if (isFetchingUrl) return
    isFetchingUrl = true
    importError = null
    webFetchSeq += 1
    webFetchTask = WebFetchTask(webFetchSeq, url)
  }

  fun onWebPageExtracted(taskId: Long, title: String, content: String) {
    val task = webFetchTask
    if (task == null || task.id != taskId) return
    val url = task.url
    webFetchTask = null
    val cleaned = ParagraphSplitter.stripInvisibleBlankLines(content).trim()
    if (cleaned.isEmpty()) {
      importError = "该网页无可提取的文字内容"
      isFetchingUrl = false
      return
    }
    importTitle = title.take(AppConstants.MAX_TITLE_LENGTH)
    importContent = cleaned.take(importContentMaxLength)
    // 来源记为网页域名，无法解析时记为 text
    importSource = Uri.parse(url).host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: "text"
    importUrlNoticeTrigger++
    isFetchingUrl = false
  }

  /**
   * Stale task ids are ignored in the same way as for success; a matching failure clears the task
   * and shows the given message as importError.
   */
  fun onWebPageFetchFailed(taskId: Long, message: String) {
    val task = webFetchTask
    if (task == null || task.id != taskId) return
    webFetchTask = null
    importError = message
    isFetchingUrl = false
  }

  /**
   * The file name is resolved on the calling dispatcher and the content is read on Dispatchers.IO.
   * The title is the name before the last dot, cut to 200 characters. For example "notes.txt"
   * gives "notes", while ".txt" gives an empty base name, so ".txt" itself is used. Any exception
   * becomes importError and clears the file name, and finally always ends the parsing flag.
   */
  fun onImportFileSelected(context: Context, uri: Uri) {
    viewModelScope.launch {
      isImportParsingFile = true
      importError = null
      try {
        val fileName = getFileNameFromUri(context, uri)
        importSelectedFileName = fileName
        val content = withContext(Dispatchers.IO) {
          readImportContent(context, uri, fileName)
        }
        val cleaned = ParagraphSplitter.stripInvisibleBlankLines(content)
        if (cleaned.isBlank()) {
          importError = "该文件无可提取的文字内容"
          importSelectedFileName = null
          return@launch
        }
        if (fileName != null) {
          // 用去掉扩展名的文件名作为标题
          val baseName = fileName.substringBeforeLast(".")
          importTitle = (if (baseName.isNotBlank()) baseName else fileName).take(200)
        }
        importContent = cleaned.take(importContentMaxLength)
        importSource = "local"
      } catch (e: Exception) {
        importError = "文件解析失败: ${e.message}"
        importSelectedFileName = null
      } finally {
        isImportParsingFile = false
      }
    }
  }

  /**
   * Reads the "_display_name" column from the content resolver. It falls back to the URI's last
   * path segment when the query returns null, the column is missing or there is no row.
   */
  private fun getFileNameFromUri(context: Context, uri: Uri): String? {
    val name = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
      val columnIndex = cursor.getColumnIndex("_display_name")
      if (columnIndex >= 0 && cursor.moveToFirst()) cursor.getString(columnIndex) else null
    }
    return name ?: uri.lastPathSegment
  }

  /**
   * The content is cleaned and trimmed again at submit time, and the title is trimmed. Cancelling
   * the paste check keeps a URL prompt from appearing after submission. On success the dialog
   * closes and the list refreshes. The spinner stays at least 300 ms: a reply after 120 ms waits
   * another 180 ms.
   */
  fun submitImport() {
    val content = ParagraphSplitter.stripInvisibleBlankLines(importContent).trim()
    if (content.isBlank()) {
      importError = "请输入文章内容"
      return
    }
    val profileId = freeWritingProfileId
    if (profileId == 0) {
      importError = "系统画像未加载，请稍后重试"
      return
    }
    pasteUrlCheckJob?.cancel()
    pasteUrlCheckJob = null
    viewModelScope.launch {
      val startTime = System.currentTimeMillis()
      isImporting = true
      importError = null
      when (val result = AppRepository.importArticle(profileId, importTitle.trim(), content, freeWritingArticleId, importSource)) {
        is NetworkResult.Success -> {
          dismissImportDialog()
          refresh()
        }
        is NetworkResult.ClientError -> importError = result.message
        is NetworkResult.ServerError -> {
          importError = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      // 最少显示 300ms 加载状态
      val elapsed = System.currentTimeMillis() - startTime
      if (elapsed < 300) delay(300 - elapsed)
      isImporting = false
    }
  }

  var freeWritingTitle by mutableStateOf("")
    private set
  var freeWritingContent by mutableStateOf("")
    private set
  var freeWritingExtraRule by mutableStateOf("")
    private set
  /**
   * Initial value only; openFreeWritingDialog replaces it with
   * SettingsManager.defaultStyleTendency.
   */
  var freeWritingStyleTendency by mutableIntStateOf(1)
    private set
  var freeWritingContentScope by mutableIntStateOf(1)
    private set
  var freeWritingAdvancedExpanded by mutableStateOf(false)
    private set
  var isFreeWritingGenerating by mutableStateOf(false)
    private set
  var freeWritingError by mutableStateOf<String?>(null)
    internal set
  var freeWritingKeyPointsExpanded by mutableStateOf(false)
    private set
  var freeWritingKeyPointsCoupled by mutableStateOf(false)
    private set
  private var freeWritingKeyPointsManuallyAdjusted = false
  /**
   * Publicly writable line count of the key points field. Above 7,
   * updateFreeWritingAdvancedExpanded no longer couples the key points section to the advanced
   * section.
   */
  var freeWritingKeyPointsVisualLines by mutableStateOf(1)

  var showDeleteDialog by mutableStateOf(false)
    private set
  var articleToDeleteId by mutableStateOf<String?>(null)
    private set
  var articleToDeleteTitle by mutableStateOf<String?>(null)
    private set
  var articleToDeleteVersionCount by mutableStateOf(0)
    private set
  var isDeleting by mutableStateOf(false)
    private set

  private var lastRefreshSnapshot: List<GeneratedArticle> = emptyList()

  /**
   * -1 is both the initial value and the value onUserSwitched restores; nothing else in this class
   * reads or writes it.
   */
  var sampleHintBaselineCount by mutableIntStateOf(-1)

  /**
   * 当前筛选条件（默认全部）。
   * - "all" 不筛选
   * - "0" 范文库风格
   * - "1" 自定义风格
   */
  var currentFreeFilter by mutableStateOf("all")
    private set

  /** 全部筛选菜单是否展开 */
  var showFilterMenu by mutableStateOf(false)
    private set

  /** 筛选菜单选项文本 */
  val filterMenuLabels = listOf("全部", "范文库风格", "自定义风格")

  /** 筛选菜单选项值（比对 [currentFreeFilter] 是否选中） */
  val filterMenuValues = listOf("all", "0", "1")

  /** 分类归属判定：自由写作/导入文章 → "自定义风格"，其余按画像名分类 */
  fun categoryOf(article: GeneratedArticle): String? =
      if (article.isFree == 1 || article.isImported == 1 || article.profileName == "自定义") "自定义风格"
      else article.profileName

  /** 当前选中的分类名；null 表示未选中任何分类 */
  var categoryFilterName by mutableStateOf<String?>(null)
    private set

  /** 分类筛选对应的 profileId；null 表示未选中分类 */
  var categoryFilterProfileId by mutableStateOf<Int?>(null)
    private set

  /** 进入分类筛选前的 free 筛选值，退出分类时恢复 */
  private var categoryFilterPrevFree: String = "all"

  /** 标题搜索栏显隐与输入 */
  var showTitleSearchBar by mutableStateOf(false)
    private set
  var titleSearchInput by mutableStateOf("")
  /** 已生效的搜索关键字（非空即"标题搜索模式"），与筛选、分类互斥。 */
  var activeSearchKeyword by mutableStateOf("")
    private set

  var showRecentlyBrowsedDialog by mutableStateOf(false)
    private set

  /** 显示"新"徽章的文章 id */
  var newLabelArticleIds by mutableStateOf<Set<String>>(emptySet())
    private set

  /** 显示段落更新徽章的文章 id */
  var paragraphUpdatedArticleIds by mutableStateOf<Set<String>>(emptySet())
    private set

  // ---- 重命名对话框 ----
  var showRenameDialog by mutableStateOf(false)
    private set
  var articleToRenameId by mutableStateOf<String?>(null)
    private set
  var renameTitleInput by mutableStateOf("")
    private set
  var isRenaming by mutableStateOf(false)
    private set

  // ---- 标题生成 ----
  /** 标题生成覆盖确认 */
  var showTitleOverwriteConfirm by mutableStateOf(false)
    private set
  var articleToRecommendTitleId by mutableStateOf<String?>(null)
    private set
  var isRecommendingTitle by mutableStateOf(false)
    private set
  var titleMessage by mutableStateOf<String?>(null)
    internal set
  /** 标题生成选择对话框 */
  var showTitleDialog by mutableStateOf(false)
    private set
  var titleDialogArticleId by mutableStateOf<String?>(null)
    private set
  var isTitleDialogLoading by mutableStateOf(false)
    private set
  var titleDialogTitles by mutableStateOf<List<String>>(emptyList())
    private set
  var titleDialogSelectedIndex by mutableIntStateOf(-1)
    private set
  var titleDialogInput by mutableStateOf("")
    private set
  var isAdoptingTitle by mutableStateOf(false)
    private set

  /**
   * Repository filters are reset before the cache is read, so the fetch uses "all" with no
   * profile. The snapshot is set to the cached list before refresh, so the first fetch can find
   * articles that finished since the cache was written.
   */
  init {
    // 进入列表页时重置仓库中的筛选条件
    AppRepository.currentRecentFreeFilter = "all"
    AppRepository.currentRecentProfileFilter = null
    loadFromCache()
    lastRefreshSnapshot = articles
    refresh()
  }

  // ---- 加载 ----

  private fun loadFromCache() {
    // Shows the repository's cached list at once; both badge refreshes then run asynchronously
    // against it.
    articles = AppRepository.getRecentGeneratedArticles()
    refreshNewLabels(articles)
    refreshParagraphUpdatedLabels(articles)
  }

  fun updateFreeWritingTitle(value: String) {
    freeWritingTitle = value.take(AppConstants.MAX_TITLE_LENGTH)
  }

  /**
   * Input over 1000 characters is ignored, not cut, so pasting 1,200 characters keeps the previous
   * text. The title updater cuts instead. The extra rule below follows the same limit.
   */
  fun updateFreeWritingContent(value: String) {
    if (value.length <= 1000) freeWritingContent = value
  }

  fun updateFreeWritingExtraRule(value: String) {
    if (value.length <= 1000) freeWritingExtraRule = value
  }

  fun updateFreeWritingStyleTendency(value: Int) {
    freeWritingStyleTendency = value
  }

  fun updateFreeWritingContentScope(value: Int) {
    freeWritingContentScope = value
  }

  /**
   * Couples the key points section to the advanced section only while it spans at most 7 lines. If
   * the user has not toggled it, or toggled it but left it collapsed, coupled follows expanded and
   * the manual flag is cleared. Example: 3 lines, manually expanded key points, then opening
   * advanced leaves them as they are. With 9 lines nothing changes.
   */
  fun updateFreeWritingAdvancedExpanded(expanded: Boolean) {
    freeWritingAdvancedExpanded = expanded
    val keyPointsCollapsed = !freeWritingKeyPointsExpanded && !freeWritingKeyPointsCoupled
    // 要点行数不多时随高级选项联动展开；手动调整过且当前展开时保持不动
    if (freeWritingKeyPointsVisualLines <= 7 &&
        (!freeWritingKeyPointsManuallyAdjusted || keyPointsCollapsed)
    ) {
      if (freeWritingKeyPointsManuallyAdjusted) {
        freeWritingKeyPointsManuallyAdjusted = false
      }
      freeWritingKeyPointsCoupled = expanded
    }
  }

  /**
   * Any tap counts as manual. While coupled, a tap collapses the section by clearing both flags
   * instead of toggling the explicit one.
   */
  fun toggleFreeWritingKeyPointsExpanded() {
    freeWritingKeyPointsManuallyAdjusted = true
    if (freeWritingKeyPointsCoupled) {
      freeWritingKeyPointsCoupled = false
      freeWritingKeyPointsExpanded = false
      return
    }
    freeWritingKeyPointsExpanded = !freeWritingKeyPointsExpanded
  }

  fun clearFreeWritingError() {
    freeWritingError = null
  }

  fun updateFreeWritingMaterialDropdownExpanded(expanded: Boolean) {
    freeWritingMaterialDropdownExpanded = expanded
  }

  fun updateFreeWritingMaterialUsageMode(value: Int) {
    freeWritingMaterialUsageMode = value
  }

  /**
   * Passes the current selection to MaterialPickerState so the picker opens with those ids
   * checked.
   */
  fun openFreeWritingMaterialPicker() {
    // 把当前已选素材 id 交给素材选择页
    MaterialPickerState.setPendingIncomingIds(freeWritingSelectedMaterialIds.toList())
  }

  /**
   * Returns at once when the picker has no pending result. Materials are built by zipping ids with
   * titles, which stops at the shorter list, and each one is tagged with the current profile id.
   * The selected ids take the full ids list.
   */
  fun consumeFreeWritingMaterialPickerResult() {
    if (!MaterialPickerState.hasPending) return
    val (ids, titles) = MaterialPickerState.consume()
    freeWritingSelectedMaterialIds.clear()
    freeWritingMaterials =
      ids.zip(titles).map { (id, title) ->
        Material(id, freeWritingProfileId.toString(), title)
      }
    freeWritingSelectedMaterialIds.addAll(ids)
    if (ids.isEmpty()) {
      freeWritingMaterialUsageMode = 0
    }
  }

  /**
   * Needs a title or key points. Chosen essays apply only when noReference is false and the id
   * list is not empty. Example: ids ["12","x"] with profile "7" gives articleIds [12], profileId 7
   * and isFree 0. Without them, the system profile and essay are used with isFree 1. The
   * notification permission is requested before the network call. On success the dialog closes,
   * the list refreshes and onSuccess runs. The spinner stays at least 300 ms.
   */
  fun submitFreeWriting(onSuccess: () -> Unit = {}) {
    if (freeWritingTitle.isBlank() && freeWritingContent.isBlank()) {
      freeWritingError = "标题和文章要点，至少需要填写一项"
      return
    }
    viewModelScope.launch {
      val startTime = System.currentTimeMillis()
      isFreeWritingGenerating = true
      freeWritingError = null
      PermissionRequester.requestNotificationPermission()
      // 选了参考范文时使用所选范文及其画像，否则使用系统画像
      val useSelectedEssays = !freeWritingNoReference && freeWritingSelectedEssayIds.isNotEmpty()
      val articleIds =
        if (useSelectedEssays) freeWritingSelectedEssayIds.mapNotNull { it.toIntOrNull() }
        else listOf(freeWritingArticleId)
      val profileId =
        if (useSelectedEssays) freeWritingSelectedProfileId?.toIntOrNull() ?: freeWritingProfileId
        else freeWritingProfileId
      val isFree = if (useSelectedEssays) 0 else 1
      val result = AppRepository.submitGenerateArticle(
        profileId,
        freeWritingTitle.trim(),
        freeWritingContent.trim(),
        articleIds,
        freeWritingExtraRule.trim(),
        freeWritingStyleTendency,
        freeWritingContentScope,
        freeWritingSelectedMaterialIds.mapNotNull { it.toIntOrNull() },
        freeWritingMaterialUsageMode,
        isFree,
        null,
      )
      when (result) {
        is NetworkResult.Success -> {
          dismissFreeWritingDialog()
          refresh()
          onSuccess()
        }
        is NetworkResult.ClientError -> freeWritingError = result.message
        is NetworkResult.ServerError -> {
          freeWritingError = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      // 最少显示 300ms 加载状态
      val elapsed = System.currentTimeMillis() - startTime
      if (elapsed < 300) delay(300 - elapsed)
      isFreeWritingGenerating = false
    }
  }

  // ---- 筛选 ----

  /** 展开/收起全部筛选菜单 */
  fun toggleFilterMenu() { showFilterMenu = !showFilterMenu }

  /** 关闭筛选菜单 */
  fun dismissFilterMenu() { showFilterMenu = false }

  /**
   * 切换分类筛选：未选中该分类时进入，按 profileId 请求服务端筛选；
   * 已选中时退出并恢复之前的 free 筛选。
   */
  fun toggleCategoryFilter(categoryName: String, profileId: Int) {
    // Whether a category is entered or left depends on profileId, not the name. Entering saves the
    // current free filter, forces "all" and clears the title search; leaving restores the saved
    // value. Moving straight from one category to another saves "all", because currentFreeFilter
    // is "all" while inside a category.
    if (categoryName.isBlank()) return
    if (categoryFilterProfileId != profileId) {
      categoryFilterPrevFree = currentFreeFilter
      categoryFilterName = categoryName
      categoryFilterProfileId = profileId
      AppRepository.currentRecentProfileFilter = profileId
      // 进入分类筛选时 free 重置为"全部"
      currentFreeFilter = "all"
      AppRepository.currentRecentFreeFilter = "all"
      // 标题搜索与分类互斥
      showTitleSearchBar = false
      titleSearchInput = ""
      activeSearchKeyword = ""
    } else {
      // 退出分类：恢复之前的 free 筛选值
      categoryFilterName = null
      categoryFilterProfileId = null
      AppRepository.currentRecentProfileFilter = null
      currentFreeFilter = categoryFilterPrevFree
      AppRepository.currentRecentFreeFilter = currentFreeFilter
    }
    // With the snapshot emptied, completion checks find no prior state, and because a missing id
    // counts as done, nothing is reported as newly finished. The empty snapshot also makes the
    // prefix check false, so the refresh scrolls to the top.
    currentOffset = 0
    hasMore = true
    lastRefreshSnapshot = emptyList()
    refresh()
  }

  /** 退出分类筛选 */
  fun clearCategoryFilter() {
    // Calls toggleCategoryFilter with the current name and id, which always takes the exit branch
    // and restores the saved free filter.
    val name = categoryFilterName ?: return
    val profileId = categoryFilterProfileId ?: return
    toggleCategoryFilter(name, profileId)
  }

  /**
   * 应用全部筛选选项（"all" / "0" / "1"）。
   * 同时清除分类筛选与标题搜索；条件未变化时不刷新。
   */
  fun applyFilter(free: String) {
    // The search and any category are cleared before the early return. The method therefore
    // refreshes whenever any of free filter, search or category changed. Example: picking the
    // already active "0" with no search and no category only closes the menu.
    dismissFilterMenu()
    // 全部筛选与标题搜索互斥：收起搜索栏并清空关键字
    val wasSearching = isTitleSearchActive
    showTitleSearchBar = false
    titleSearchInput = ""
    activeSearchKeyword = ""
    // 全部筛选覆盖分类：若当前在分类筛选中，先清除分类
    val hadProfileFilter = categoryFilterProfileId != null
    categoryFilterName = null
    categoryFilterProfileId = null
    AppRepository.currentRecentProfileFilter = null
    if (free == currentFreeFilter && !wasSearching && !hadProfileFilter) return
    currentFreeFilter = free
    AppRepository.currentRecentFreeFilter = free
    currentOffset = 0
    hasMore = true
    lastRefreshSnapshot = emptyList()
    refresh()
  }

  /** 当前全部筛选索引 */
  val currentFilterIndex: Int
    get() = if (categoryFilterProfileId != null) {
      // 仅"自定义风格"分类对应菜单项，其他分类返回 -1 让所有项显示为未勾选
      if (categoryFilterName == CUSTOM_CATEGORY_NAME) filterMenuValues.indexOf("1") else -1
    } else {
      // An unknown free value maps to index 0 ("all"). Inside a category, only the custom-style
      // category maps to the "1" item (index 2); any other category gives -1.
      filterMenuValues.indexOf(currentFreeFilter).coerceAtLeast(0)
    }

  /**
   * A non-blank activeSearchKeyword puts the list in search mode, in which requests use the free
   * filter "all" and no profile id.
   */
  val isTitleSearchActive: Boolean
    get() = activeSearchKeyword.isNotBlank()

  /** 搜索或分类筛选时不按 free 过滤 */
  private val requestFreeFilter: String
    get() = if (isTitleSearchActive || categoryFilterProfileId != null) "all" else currentFreeFilter

  /** 分类筛选的 profileId，未进入分类筛选时为 null */
  private val requestProfileId: Int?
    get() = categoryFilterProfileId

  /** 搜索关键字：未搜索时为 null */
  private val requestSearchKeyword: String?
    get() = activeSearchKeyword.takeIf { it.isNotBlank() }

  fun openTitleSearchBar() { showTitleSearchBar = true }

  /**
   * Blank input does nothing. A search made inside a category leaves the category and restores the
   * saved free filter first. Offset and hasMore are reset inside refresh's job, but the snapshot
   * is kept, unlike in closeTitleSearchBar.
   */
  fun submitTitleSearch() {
    val kw = titleSearchInput.trim()
    if (kw.isEmpty()) return
    // 如果当前在某个分类筛选下，先清除分类（标题搜索优先）
    if (categoryFilterName != null) {
      categoryFilterName = null
      categoryFilterProfileId = null
      AppRepository.currentRecentProfileFilter = null
      currentFreeFilter = categoryFilterPrevFree
      AppRepository.currentRecentFreeFilter = currentFreeFilter
    }
    activeSearchKeyword = kw
    refresh()
  }

  /**
   * Hiding the bar without an active keyword only hides it; the list is reloaded only when a
   * search was in effect.
   */
  fun closeTitleSearchBar() {
    showTitleSearchBar = false
    if (!isTitleSearchActive) return
    activeSearchKeyword = ""
    titleSearchInput = ""
    currentOffset = 0
    hasMore = true
    lastRefreshSnapshot = emptyList()
    refresh()
  }

  fun openRecentlyBrowsedDialog() { showRecentlyBrowsedDialog = true }
  fun dismissRecentlyBrowsedDialog() { showRecentlyBrowsedDialog = false }

  /**
   * 从 [AppRepository] 缓存重新加载列表：
   * 有新提交且首条变化时滚回顶部，并处理刚从生成中变为已完成的文章。
   */
  fun reloadFromCache() {
    // Reads the list from the repository cache without a network call. An article counts as newly
    // completed when it is now done = 1 and its earlier done was known and not 1; ids missing
    // before count as 1, so new rows are not reported. Example: done 0 then 1 marks the task
    // unread again.
    val oldDoneMap = articles.associate { it.id to it.done }
    val oldTopId = articles.firstOrNull()?.id
    articles = AppRepository.getRecentGeneratedArticles()
    // Scrolls only after at least one generation has been submitted and the first row has changed.
    if (AppRepository.generationSubmitCount > 0 && oldTopId != articles.firstOrNull()?.id) {
      requestScrollToTop()
    }
    // 重新进入生成中的文章不再视为已读
    for (a in articles) {
      if (a.done == 0 && AppRepository.dismissedLabelIds.contains(a.id)) {
        AppRepository.dismissedLabelIds.remove(a.id)
        Log.d(TAG, "reloadFromCache: 清除 AppRepository.dismissedLabelIds, id=${a.id}")
      }
    }
    refreshNewLabels(articles)
    refreshParagraphUpdatedLabels(articles)
    lastRefreshSnapshot = articles
    val completed = articles.filter { a ->
      a.done == 1 && (oldDoneMap[a.id] ?: 1) != 1
    }
    if (completed.isNotEmpty()) {
      viewModelScope.launch {
        try {
          completed.forEach { PendingTaskRepository.ensureTaskUnread(it.id, 1) }
        } catch (_: Exception) { }
        reloadFromCache(completed)
      }
    }
  }

  /** 下拉刷新：重新拉取第一页并滚回顶部 */
  fun pullToRefresh() {
    // Differs from refresh: it compares against the current articles rather than
    // lastRefreshSnapshot, uses isRefreshing instead of isLoading, ignores the deletion tick and
    // scrolls to the top after every success.
    refreshJob?.cancel()
    loadMoreJob?.cancel(); loadMoreJob = null
    isLoadingMore = false
    refreshJob = viewModelScope.launch {
      currentOffset = 0
      hasMore = true
      isRefreshing = true
      errorMessage = null
      // 记录刷新前状态，用于完成检测
      val oldDoneMap = articles.associate { it.id to it.done }
      val oldParagraphDoneMap = articles.associate { it.id to it.paragraphDone }
      val oldTitleDoneMap = articles.associate { it.id to it.titleDone }
      when (val result = AppRepository.fetchRecentArticles(20, 0, requestFreeFilter, requestSearchKeyword, requestProfileId)) {
        is NetworkResult.Success -> {
          articles = result.data.articles
          hasMore = result.data.hasMore
          lastRefreshSnapshot = result.data.articles
          clearRegeneratedLabels(oldDoneMap, result.data.articles)
          detectDoneCompletion(oldDoneMap, result.data.articles)
          detectParagraphDoneCompletion(oldParagraphDoneMap, result.data.articles)
          detectTitleDoneCompletion(oldTitleDoneMap, result.data.articles)
          refreshNewLabels(articles)
          refreshParagraphUpdatedLabels(articles)
          requestScrollToTop()
        }
        is NetworkResult.ClientError -> errorMessage = result.message
        is NetworkResult.ServerError -> {
          errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      isRefreshing = false
    }
  }

  /**
   * 用户切换：取消进行中的请求，重置全部用户相关状态后重新刷新。
   * 同一 tick 只处理一次。
   */
  fun onUserSwitched(tick: Int) {
    // Ticks only increase, so a repeated or older tick returns at once. Both list jobs are
    // cancelled before any state is cleared, so a response for the previous user cannot write into
    // the reset state.
    if (tick <= lastHandledUserTick) return
    lastHandledUserTick = tick
    Log.d(TAG, "onUserSwitched: tick=$tick，重置全部用户相关状态")
    refreshJob?.cancel(); refreshJob = null
    loadMoreJob?.cancel(); loadMoreJob = null

    // 清空列表与分页
    articles = emptyList()
    lastRefreshSnapshot = emptyList()
    currentOffset = 0
    hasMore = true
    isLoadingMore = false
    isLoading = false
    isRefreshing = false
    errorMessage = null
    sampleHintBaselineCount = -1
    newLabelArticleIds = emptySet()
    paragraphUpdatedArticleIds = emptySet()

    // 重置滚动/高亮信号
    savedScrollIndex = 0
    savedScrollOffset = 0
    scrollRestoreTrigger++
    scrollToTopTrigger = 0
    pendingScrollToTop = false
    tabScrollTrigger = 0
    pendingTabScroll = false
    forceRefreshTrigger = 0
    lastClickedArticleId = null
    focusedId = null

    // 重置筛选与弹窗
    currentFreeFilter = "all"
    AppRepository.currentRecentFreeFilter = "all"
    showFilterMenu = false
    showTitleSearchBar = false
    titleSearchInput = ""
    activeSearchKeyword = ""
    categoryFilterName = null
    categoryFilterProfileId = null
    AppRepository.currentRecentProfileFilter = null
    categoryFilterPrevFree = "all"
    // Each dialog is closed through its own dismiss method so that method's fields are reset too.
    dismissFreeWritingDialog()
    dismissImportDialog()
    dismissDeleteDialog()
    dismissRenameDialog()
    dismissTitleDialog()
    dismissTitleOverwriteConfirm()
    dismissRecentlyBrowsedDialog()
    titleMessage = null
    isRecommendingTitle = false
    isAdoptingTitle = false
    isDeleting = false
    isRenaming = false

    // 用新用户的数据刷新
    refresh()
  }

  /**
   * Cancels paging and any earlier refresh, reconciles the snapshot with the cache, then fetches
   * the first page of 20 with the current filters. On success it updates the list and snapshot,
   * clears labels of regenerated articles, runs the three completion checks and rebuilds both
   * badge sets. It scrolls to the top only if the new list is not a prefix of the snapshot.
   */
  fun refresh() {
    refreshJob?.cancel()
    loadMoreJob?.cancel(); loadMoreJob = null
    isLoadingMore = false  // 取消未完成的翻页请求
    isRefreshing = false
    val cachedArticles = AppRepository.getRecentGeneratedArticles()
    val cachedIds = cachedArticles.map { it.id }.toSet()
    // 快照中有缓存里已不存在的文章时，以缓存为准
    if (lastRefreshSnapshot.any { it.id !in cachedIds }) {
      lastRefreshSnapshot = cachedArticles
    }
    // A pending deletion shows the cached list at once, before the network reply, and the tick is
    // then consumed.
    if (AppRepository.generationDeletionTick > 0) {
      articles = cachedArticles
      refreshNewLabels(articles)
      AppRepository.consumeGenerationDeletionTick()
    }
    refreshJob = viewModelScope.launch {
      currentOffset = 0
      hasMore = true
      val snapshot = lastRefreshSnapshot
      val oldDoneMap = snapshot.associate { it.id to it.done }
      val oldParagraphDoneMap = snapshot.associate { it.id to it.paragraphDone }
      val oldTitleDoneMap = snapshot.associate { it.id to it.titleDone }
      isLoading = true
      errorMessage = null
      var succeeded = true
      var keepsSamePrefix = false
      when (val result = AppRepository.fetchRecentArticles(20, 0, requestFreeFilter, requestSearchKeyword, requestProfileId)) {
        is NetworkResult.Success -> {
          val newArticles = result.data.articles
          // 新列表是旧快照的前缀（没有新条目插到前面）时不滚动
          keepsSamePrefix = snapshot.isNotEmpty() && snapshot.size >= newArticles.size &&
              (0 until minOf(snapshot.size, newArticles.size)).all { snapshot[it].id == newArticles[it].id }
          articles = result.data.articles
          hasMore = result.data.hasMore
          lastRefreshSnapshot = result.data.articles
          clearRegeneratedLabels(oldDoneMap, result.data.articles)
          detectDoneCompletion(oldDoneMap, result.data.articles)
          detectParagraphDoneCompletion(oldParagraphDoneMap, result.data.articles)
          detectTitleDoneCompletion(oldTitleDoneMap, result.data.articles)
          refreshNewLabels(result.data.articles)
          refreshParagraphUpdatedLabels(result.data.articles)
        }
        is NetworkResult.ClientError -> {
          errorMessage = result.message
          succeeded = false
        }
        is NetworkResult.ServerError -> {
          errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
          succeeded = false
        }
      }
      isLoading = false
      // Failures never scroll; the existing list stays visible together with errorMessage.
      if (succeeded && !keepsSamePrefix) requestScrollToTop()
    }
  }

  /** 加载下一页，返回是否发起了请求 */
  fun loadMore(): Boolean {
    // Returns false without starting anything while paging is running, no pages are left, or a
    // refresh is active. The offset is moved forward before launching and restored on failure. The
    // loading indicator shows at least 200 ms, and the returned list replaces articles and the
    // snapshot.
    if (isLoadingMore || !hasMore) return false
    if (refreshJob?.isActive == true) return false
    isLoadingMore = true
    val requestOffset = currentOffset
    currentOffset += 20
    loadMoreJob = viewModelScope.launch {
      // 最少显示 200ms 加载动画，防止闪烁
      val startTime = System.currentTimeMillis()
      when (val result = AppRepository.fetchRecentArticles(20, currentOffset, requestFreeFilter, requestSearchKeyword, requestProfileId)) {
        is NetworkResult.Success -> {
          articles = result.data.articles
          hasMore = result.data.hasMore
          lastRefreshSnapshot = articles
          refreshNewLabels(articles)
          refreshParagraphUpdatedLabels(articles)
        }
        is NetworkResult.ClientError -> {
          errorMessage = result.message
          currentOffset = requestOffset // 恢复偏移量
        }
        is NetworkResult.ServerError -> {
          errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
          currentOffset = requestOffset
        }
      }
      val elapsed = System.currentTimeMillis() - startTime
      if (elapsed < 200) delay(200 - elapsed)
      isLoadingMore = false
    }
    return true
  }

  /** 标记文章已查看：移除"新"徽章并同步到仓库 */
  fun markArticleAsTouched(articleId: String) {
    // dismissedLabelIds is updated right away, so badge refreshes skip this id even before the
    // repository write finishes.
    AppRepository.dismissedLabelIds.add(articleId)
    if (articleId in newLabelArticleIds) newLabelArticleIds = newLabelArticleIds - articleId
    viewModelScope.launch {
      try {
        // 任务类型 1：文章生成
        PendingTaskRepository.markAsTouched(articleId, 1)
      } catch (e: Exception) {
        Log.e(TAG, "markArticleAsTouched 异常: ${e.message}", e)
      }
    }
  }

  /** 只保留仍在列表中且未被查看过的"新"徽章 id */
  private fun refreshNewLabels(articlesList: List<GeneratedArticle>) {
    // Runs asynchronously. An article gets a badge when it is not dismissed and has a type-1 task
    // with isTouched 0. Badges already shown are also kept when not dismissed and the article is
    // in the list with done = 1, which keeps badges added by detectDoneCompletion. Errors are only
    // logged.
    viewModelScope.launch {
      try {
        Log.d("RecentGenVM", "refreshNewLabels: 扫描 ${articlesList.size} 篇文章")

        val newIds = mutableSetOf<String>()
        for (article in articlesList) {
          if (AppRepository.dismissedLabelIds.contains(article.id)) continue
          // 任务类型 1：文章标签
          val task = PendingTaskRepository.getByTaskTypeAndTargetId(
            1, article.id
          )
          Log.d("RecentGenVM",
            "refreshNewLabels: article.id=${article.id}, done=${article.done}, " +
              "task=${if (task == null) "null" else "isTouched=${task.isTouched},status=${task.status}"}")
          if (task != null && task.isTouched == 0) {
            newIds.add(article.id)
          }
        }

        val preservedIds = newLabelArticleIds
          .filter { it !in AppRepository.dismissedLabelIds }
          .filter { id -> articlesList.any { it.id == id && it.done == 1 } }
          .toSet()

        Log.d("RecentGenVM",
          "refreshNewLabels: 新标签文章数=${newIds.size}, ids=$newIds, 保留已设done=1标签=${preservedIds.size}")

        newLabelArticleIds = newIds + preservedIds
      } catch (e: Exception) {
        Log.e("RecentGenVM", "refreshNewLabels 异常: ${e.message}", e)
      }
    }
  }

  // ---- 删除确认对话框 ----

  /** 触发删除确认对话框（用户点击垃圾桶后调用） */
  fun requestDelete(articleId: String, articleTitle: String, versionCount: Int) {
    articleToDeleteId = articleId
    articleToDeleteTitle = articleTitle
    articleToDeleteVersionCount = versionCount
    showDeleteDialog = true
  }

  /** 关闭删除确认对话框 */
  fun dismissDeleteDialog() {
    showDeleteDialog = false
    articleToDeleteId = null
    articleToDeleteTitle = null
    articleToDeleteVersionCount = 0
  }

  /**
   * 确认删除文章
   * 调用后端删除接口，成功后：
   * 1. 从列表移除该文章
   * 2. 消费 generationDeletionTick
   * 3. 关闭对话框
   * 失败时显示错误并关闭对话框
   */
  fun confirmDelete() {
    // The dialog closes on every outcome. On success the row is removed locally without
    // refetching, and the deletion tick is consumed so the next refresh does not replace the list
    // with the cache.
    val targetId = articleToDeleteId ?: return
    viewModelScope.launch {
      isDeleting = true
      errorMessage = null
      when (val result = AppRepository.deleteGeneratedArticleWithCascadeFromNetwork(targetId)) {
        is NetworkResult.Success -> {
          articles = articles.filter { it.id != targetId }
          AppRepository.consumeGenerationDeletionTick()
          dismissDeleteDialog()
        }
        is NetworkResult.ClientError -> {
          errorMessage = result.message
          dismissDeleteDialog()
        }
        is NetworkResult.ServerError -> {
          errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
          dismissDeleteDialog()
        }
      }
      isDeleting = false
    }
  }

  /** 触发重命名对话框 */
  fun requestRename(articleId: String, currentTitle: String) {
    articleToRenameId = articleId
    renameTitleInput = currentTitle
    showRenameDialog = true
  }

  /** 更新重命名输入框内容 */
  fun updateRenameTitleInput(value: String) {
    renameTitleInput = value.take(AppConstants.MAX_TITLE_LENGTH)
  }

  /** 关闭重命名对话框 */
  fun dismissRenameDialog() {
    showRenameDialog = false
    articleToRenameId = null
    renameTitleInput = ""
  }

  /** 确认提交重命名 */
  fun confirmRename() {
    // Returns for a missing target, a blank title or a rename already running. The server's title
    // is used unless blank, then the trimmed input. On failure the dialog stays open with
    // errorMessage set.
    val targetId = articleToRenameId ?: return
    val newTitle = renameTitleInput.trim()
    if (newTitle.isEmpty()) return
    if (isRenaming) return
    viewModelScope.launch {
      isRenaming = true
      errorMessage = null
      when (val result = AppRepository.updateGeneratedArticleTitle(targetId, newTitle)) {
        is NetworkResult.Success -> {
          articles = articles.map { article ->
            if (article.id == targetId) {
              article.copy(title = result.data.title.ifBlank { newTitle })
            } else article
          }
          dismissRenameDialog()
        }
        is NetworkResult.ClientError -> errorMessage = result.message
        is NetworkResult.ServerError -> {
          errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      isRenaming = false
    }
  }

  /** 清除错误提示 */
  fun clearError() {
    errorMessage = null
  }

  // ---- 标题生成 ----

  fun clearTitleMessage() {
    titleMessage = null
  }

  /**
   * 请求生成标题：
   * titleDone=0 → 提示正在生成
   * titleDone=1 → 弹覆盖确认
   * 其他 → 直接提交
   */
  fun requestRecommendTitle(articleId: String, titleDone: Int?) {
    // A null or any other titleDone value submits directly, without confirmation.
    when (titleDone) {
      0 -> titleMessage = "标题生成中，请稍候"
      1 -> {
        articleToRecommendTitleId = articleId
        showTitleOverwriteConfirm = true
      }
      else -> submitTitleRecommend(articleId)
    }
  }

  /** 确认覆盖生成：关闭确认框 → 提交生成 */
  fun confirmTitleOverwrite() {
    val targetId = articleToRecommendTitleId ?: return
    showTitleOverwriteConfirm = false
    articleToRecommendTitleId = null
    submitTitleRecommend(targetId)
  }

  /** 关闭覆盖确认 */
  fun dismissTitleOverwriteConfirm() {
    showTitleOverwriteConfirm = false
    articleToRecommendTitleId = null
  }

  /** 提交生成标题 */
  private fun submitTitleRecommend(articleId: String) {
    // A ClientError shows its message and still reloads from the cache; a ServerError only shows a
    // message.
    if (isRecommendingTitle) return
    viewModelScope.launch {
      isRecommendingTitle = true
      when (val result = AppRepository.submitTitleRecommend(articleId)) {
        is NetworkResult.Success -> {
          reloadFromCache()
        }
        is NetworkResult.ClientError -> {
          titleMessage = result.message
          reloadFromCache()
        }
        is NetworkResult.ServerError -> {
          titleMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      isRecommendingTitle = false
    }
  }

  /** 打开推荐标题对话框并加载推荐标题 */
  fun openTitleDialog(articleId: String) {
    // State is reset before loading so an earlier article's titles never appear. With pending
    // titles the first one is preselected. Without them the dialog closes, the cached titleDone is
    // cleared to null and the list reloads from the cache.
    titleDialogArticleId = articleId
    titleDialogTitles = emptyList()
    titleDialogSelectedIndex = -1
    titleDialogInput = ""
    isTitleDialogLoading = true
    showTitleDialog = true
    viewModelScope.launch {
      when (val result = AppRepository.fetchPendingTitles(articleId)) {
        is NetworkResult.Success -> {
          if (result.data.hasPending == 1 && result.data.titles.isNotEmpty()) {
            titleDialogTitles = result.data.titles
            titleDialogSelectedIndex = 0
            titleDialogInput = result.data.titles.first()
          } else {
            titleMessage = "暂无待采纳的标题推荐"
            dismissTitleDialog()
            AppRepository.updateGeneratedArticleTitleDoneInCache(articleId, null)
            reloadFromCache()
          }
        }
        is NetworkResult.ClientError -> {
          titleMessage = result.message
          dismissTitleDialog()
        }
        is NetworkResult.ServerError -> {
          titleMessage = if (result.isNetworkError) {
            "网络异常，请稍后重试"
          } else {
            "服务器异常: ${result.message}"
          }
          dismissTitleDialog()
        }
      }
      isTitleDialogLoading = false
    }
  }

  /** 选中一个推荐标题并填入输入框 */
  fun selectTitleOption(index: Int) {
    // Indices outside the current titles are ignored, so neither the selection nor the input
    // changes.
    if (index in titleDialogTitles.indices) {
      titleDialogSelectedIndex = index
      titleDialogInput = titleDialogTitles[index]
    }
  }

  /** 更新标题输入框内容 */
  fun updateTitleDialogInput(value: String) {
    titleDialogInput = value.take(AppConstants.MAX_TITLE_LENGTH)
  }

  /** 关闭标题对话框 */
  fun dismissTitleDialog() {
    showTitleDialog = false
    titleDialogArticleId = null
    titleDialogTitles = emptyList()
    titleDialogSelectedIndex = -1
    titleDialogInput = ""
  }

  /** 确认采纳标题 */
  fun confirmAdoptTitle() {
    // Trimmed blank input does nothing and the dialog stays open.
    val title = titleDialogInput.trim()
    if (title.isEmpty()) return
    submitAdoptTitle(title)
  }

  /** 放弃当前推荐标题 */
  fun abandonTitleRecommend() {
    // Shares isAdoptingTitle with submitAdoptTitle, so discarding and adopting cannot run at the
    // same time.
    val targetId = titleDialogArticleId ?: return
    if (isAdoptingTitle) return
    viewModelScope.launch {
      isAdoptingTitle = true
      when (val result = AppRepository.discardRecommendedTitle(targetId)) {
        is NetworkResult.Success -> {
          dismissTitleDialog()
          reloadFromCache()
        }
        is NetworkResult.ClientError -> titleMessage = result.message
        is NetworkResult.ServerError -> {
          titleMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      isAdoptingTitle = false
    }
  }

  /** 提交采纳的标题到后端 */
  private fun submitAdoptTitle(title: String) {
    // On success titleMessage shows the returned string, the dialog closes, the list reloads from
    // the cache and focus moves to the article.
    val targetId = titleDialogArticleId ?: return
    if (isAdoptingTitle) return
    viewModelScope.launch {
      isAdoptingTitle = true
      when (val result = AppRepository.adoptRecommendedTitle(targetId, title)) {
        is NetworkResult.Success -> {
          titleMessage = result.data
          dismissTitleDialog()
          reloadFromCache()
          if (focusedId != targetId) focusedId = targetId
        }
        is NetworkResult.ClientError -> titleMessage = result.message
        is NetworkResult.ServerError -> {
          titleMessage = if (result.isNetworkError) "网络异常，请稍后重试"
          else "服务器异常: ${result.message}"
        }
      }
      isAdoptingTitle = false
    }
  }

  /** 由已完成（1）或失败（-2）重新进入生成中（0）的文章，不再视为已读 */
  private fun clearRegeneratedLabels(oldDoneMap: Map<String, Int>, newList: List<GeneratedArticle>) {
    // Example: done 1 or -2 earlier and 0 now removes the id from dismissedLabelIds, so the badge
    // can appear again when it finishes. Ids that were unknown before are left alone.
    for (a in newList) {
      if (a.done == 0) {
        val oldDone = oldDoneMap[a.id]
        if (oldDone == 1 || oldDone == -2) {
          AppRepository.dismissedLabelIds.remove(a.id)
          Log.d(TAG, "clearRegeneratedLabels: 清除 AppRepository.dismissedLabelIds, id=${a.id}")
        }
      }
    }
  }

  /**
   * Newly finished means done = 1 now and a known earlier value other than 1. Badges for ids not
   * dismissed are added at once, and each finished article's type-1 task is marked unread, with
   * errors ignored.
   */
  private fun detectDoneCompletion(oldMap: Map<String, Int>, freshList: List<GeneratedArticle>) {
    val doneArticles = freshList.filter { a ->
      a.done == 1 && (oldMap[a.id] ?: 1) != 1
    }
    if (doneArticles.isEmpty()) return
    val allIds = doneArticles.map { it.id }
    // 剔除已被查看过的 id
    val filtered = allIds.filter { it !in AppRepository.dismissedLabelIds }.toSet()
    newLabelArticleIds = newLabelArticleIds + filtered
    viewModelScope.launch {
      try {
        doneArticles.forEach { PendingTaskRepository.ensureTaskUnread(it.id, 1) }
      } catch (_: Exception) { }
    }
  }

  // ---- 段落更新徽章 ----

  private fun refreshParagraphUpdatedLabels(articlesList: List<GeneratedArticle>) {
    // Same scheme as refreshNewLabels, for type-2 tasks and dismissedParagraphLabelIds. Existing
    // badges are kept only while the article is listed with paragraphDone = 1.
    viewModelScope.launch {
      try {
        Log.d(TAG, "refreshParagraphUpdatedLabels: 扫描 ${articlesList.size} 篇文章")
        val newLabels = mutableSetOf<String>()
        for (article in articlesList) {
          // 如果该文章的新标签已被用户关闭，跳过不恢复
          if (article.id in AppRepository.dismissedParagraphLabelIds) continue
          val task = PendingTaskRepository.getByTaskTypeAndTargetId(
            2, article.id
          )
          Log.d(TAG, "refreshParagraphUpdatedLabels: article.id=${article.id}, paragraphDone=${article.paragraphDone}, task=${if (task != null) "isTouched=${task.isTouched},status=${task.status}" else "null"}")
          // 有尚未触碰的待处理任务 → 视为新标签
          if (task != null && task.isTouched == 0) {
            newLabels.add(article.id)
          }
        }
        // 清除已被关闭的标签，保留已设置 paragraphDone=1 的文章标签
        val existingLabels = paragraphUpdatedArticleIds
          .filter { id ->
            !(id in AppRepository.dismissedParagraphLabelIds)
                && articlesList.any { it.id == id && it.paragraphDone == 1 }
          }
          .toSet()
        Log.d(TAG, "refreshParagraphUpdatedLabels: 新标签文章数=${newLabels.size}, ids=${newLabels}, 保留已设paragraphDone=1标签=${existingLabels.size}")
        paragraphUpdatedArticleIds = newLabels + existingLabels
      } catch (e: Exception) {
        Log.e(TAG, "refreshParagraphUpdatedLabels 异常: ${e.message}", e)
      }
    }
  }

  /**
   * A null earlier paragraphDone and a missing id both read as 1 after the elvis operator, so the
   * change from null to 1 is not reported. Badges are added at once and the type-2 tasks are
   * marked unread.
   */
  private fun detectParagraphDoneCompletion(oldParagraphDoneMap: Map<String, Int?>, freshList: List<GeneratedArticle>) {
    val completed = freshList.filter {
      it.paragraphDone == 1 && (oldParagraphDoneMap[it.id] ?: 1) != 1
    }
    if (completed.isEmpty()) return
    // 过滤掉已查看过徽章的 id
    val filtered = completed.map { it.id }.filter { it !in AppRepository.dismissedParagraphLabelIds }.toSet()
    paragraphUpdatedArticleIds = paragraphUpdatedArticleIds + filtered
    viewModelScope.launch {
      try {
        completed.forEach { PendingTaskRepository.ensureTaskUnread(it.id, 2) }
      } catch (_: Exception) { }
    }
  }

  /** 标记文章段落更新徽章已查看；段落仍在处理中（paragraphDone=0）时不处理 */
  fun markArticleParagraphAsTouched(articleId: String) {
    // Articles that are not in the current list, or whose paragraph is still in progress
    // (paragraphDone 0), are ignored, so the badge cannot be dismissed before the work finishes.
    val article = articles.find { it.id == articleId } ?: return
    if (article.paragraphDone == 0) return
    AppRepository.dismissedParagraphLabelIds.add(articleId)
    if (articleId in paragraphUpdatedArticleIds) paragraphUpdatedArticleIds = paragraphUpdatedArticleIds - articleId
    viewModelScope.launch {
      try {
        // 任务类型 2：文章段落
        PendingTaskRepository.markAsTouched(articleId, 2)
      } catch (e: Exception) {
        Log.e(TAG, "markArticleParagraphAsTouched 异常: ${e.message}", e)
      }
    }
  }

  // ---- 标题生成徽章 ----

  /** 检测 titleDone 新变为 1 的文章 */
  private fun detectTitleDoneCompletion(oldTitleDoneMap: Map<String, Int?>, freshList: List<GeneratedArticle>) {
    // Only the type-3 tasks are marked unread; no local badge set is changed here.
    val completed = freshList.filter {
      it.titleDone == 1 && (oldTitleDoneMap[it.id] ?: 1) != 1
    }
    if (completed.isEmpty()) return
    viewModelScope.launch {
      try {
        completed.forEach { PendingTaskRepository.ensureTaskUnread(it.id, 3) }
      } catch (_: Exception) { }
    }
  }

  /** 标记文章标题生成徽章已查看 */
  fun markArticleTitleAsTouched(articleId: String) {
    // 取消可能仍在通知栏的标题就绪通知
    try { NotificationHelper.cancelTitleReadyNotification(articleId) } catch (_: Exception) { }
    // The notification is cancelled before the task is marked, and any failure of either step is
    // swallowed or only logged.
    viewModelScope.launch {
      try {
        // 任务类型 3：文章标题
        PendingTaskRepository.markAsTouched(articleId, 3)
      } catch (e: Exception) {
        Log.e(TAG, "markArticleTitleAsTouched 异常: ${e.message}", e)
      }
    }
  }
}
