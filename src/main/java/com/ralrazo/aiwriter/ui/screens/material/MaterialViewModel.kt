/*
 * Holds Compose-observable state for a screen that lists materials for one style profile, covering
 * list loading, file upload, delete confirmation, a detail dialog and multi-select. init fills the
 * list from MaterialRepository's cache, then either fetches with a loading flag or refreshes
 * silently. Successful uploads and deletes end by calling fetchFromNetwork, which replaces the
 * whole list. Selection IDs are read from MaterialPickerState in init and written back in
 * confirmSelection. Work runs in viewModelScope, and only file reading moves to Dispatchers.IO.
 */
package com.ralrazo.aiwriter.ui.screens.material

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrazo.aiwriter.MaterialPickerState
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.MaterialRepository
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.DocxParser
import com.ralrazo.aiwriter.util.PdfParser
import com.ralrazo.aiwriter.util.parseTxtFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MaterialViewModel : ViewModel() {
    /**
     * Set only by init; a title for the profile is looked up from it at the same time.
     */
    var profileId by mutableStateOf("")
        private set
    var profileName by mutableStateOf("")
        private set
    /**
     * Always replaced as a whole list, from the cache or a successful fetch, and never changed in
     * place.
     */
    var materials by mutableStateOf<List<Material>>(emptyList())
        private set
    var isUploading by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Unlike the other fields, this setter is public. fetchFromNetwork, uploadFile and
     * confirmDelete reset it to null before their work.
     */
    var errorMessage by mutableStateOf<String?>(null)

    // ──────── 删除确认对话框 ────────
    var showDeleteDialog by mutableStateOf(false)
        private set
    /**
     * Kept as a String, but confirmDelete needs it to parse as an Int.
     */
    var materialToDeleteId by mutableStateOf<String?>(null)
        private set
    var materialToDeleteTitle by mutableStateOf<String?>(null)
        private set
    var isDeleting by mutableStateOf(false)
        private set

    // ──────── 查看详情对话框 ────────
    var showViewDialog by mutableStateOf(false)
        private set
    var viewingMaterial by mutableStateOf<Material?>(null)
        private set

    // ──────── 高亮项 ────────
    /** 需要高亮的素材 ID */
    var focusedId by mutableStateOf<String?>(null)

    // ──────── 多选模式 ────────
    val selectedIds = mutableStateListOf<String>()

    // ──────── 加载详情时的提示文案 ────────
    /** 当 viewingMaterial.content 为空且正在后台拉取真实内容时为 true */
    var isFetchingMaterialDetail by mutableStateOf(false)
        private set

    /**
     * Call this before anything else, because it sets profileId and rebuilds the selection.
     */
    fun init(profileId: String) {
        this.profileId = profileId
        val profile = AppRepository.getStyleProfileById(profileId)
        profileName = profile?.name ?: ""
        // Clearing first means a repeated init keeps no earlier selection and only has the IDs
        // handed in through MaterialPickerState.
        selectedIds.clear()
        val pending = MaterialPickerState.consumeIncomingIds()
        if (pending.isNotEmpty()) selectedIds.addAll(pending)

        // ── 缓存优先：有数据立即展示，无数据才走网络 ──
        val cached = MaterialRepository.cachedMaterials
        // A null cache leaves materials as it was, so a list from an earlier init on this instance
        // still counts as data below.
        if (cached != null) {
            materials = cached
        }
        // An empty cached list also lands here, so it gets a visible loading fetch instead of a
        // silent one.
        if (materials.isEmpty()) {
            // 无缓存，阻塞加载
            fetchFromNetwork()
        } else {
            // 有缓存，静默刷新
            silentRefresh()
        }
    }

    /** 阻塞拉取（显示 loading 状态） */
    fun fetchFromNetwork() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            // All three result types are handled, and each one reaches the isLoading reset below.
            when (val result = MaterialRepository.fetchMaterials()) {
                is NetworkResult.Success -> {
                    materials = result.data
                }
                is NetworkResult.ClientError -> errorMessage = result.message
                is NetworkResult.ServerError -> errorMessage =
                    if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
            }
            isLoading = false
        }
    }

    /** 后台静默拉取（不显示 loading，立即用缓存数据展示） */
    private fun silentRefresh() {
        viewModelScope.launch {
            // On failure the current list stays and errorMessage is left unchanged.
            val result = MaterialRepository.fetchMaterials()
            if (result is NetworkResult.Success) {
                materials = result.data
            }
            // 静默刷新失败不弹错误，缓存数据仍可用
        }
    }

    /** 文件上传：读取→（docx / pdf / txt 解析）→ 调用 createMaterial 创建素材 → 刷新列表 */
    fun uploadFile(context: Context, uri: Uri) {
        viewModelScope.launch {
            isUploading = true
            errorMessage = null
            try {
                // 解析文件内容
                val (fileName, content) = withContext(Dispatchers.IO) {
                    // The cursor may be null, and use closes it after the display name is read.
                    val cursor = context.contentResolver.query(uri, null, null, null, null)
                    val name = cursor?.use { c ->
                        val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0 && c.moveToFirst()) c.getString(nameIndex) else null
                    } ?: uri.lastPathSegment ?: "未命名文件"
                    // For example, "notes.v2.docx" becomes "notes.v2". ".env" gives an empty
                    // string before the dot, so the full name ".env" is used.
                    val title = name.substringBeforeLast(".").ifBlank { name }
                    val mimeType = context.contentResolver.getType(uri) ?: ""
                    // 按 MIME 类型或扩展名选择解析器
                    val txt = when {
                        // The DOCX check comes first, so a wordprocessingml MIME type wins even if
                        // the name ends in .pdf. Only the text half of each parser's pair is kept.
                        mimeType.contains("wordprocessingml") || name.endsWith(".docx", ignoreCase = true) -> DocxParser.parse(context, uri).second
                        mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true) -> PdfParser.parse(context, uri).second
                        else -> parseTxtFile(context, uri).second  // 其余类型按纯文本解析
                    }
                    title to txt
                }
                if (content.isNotBlank()) {
                    // The title is blank only when the file name itself was blank. It is then cut
                    // to AppConstants.MAX_TITLE_LENGTH characters.
                    val safeTitle = fileName.ifBlank { "未命名资料" }.take(AppConstants.MAX_TITLE_LENGTH)
                    // Only the first 5000 characters are sent, so a 12000-character document loses
                    // its last 7000.
                    val cappedContent = content.take(5000)
                    when (val result = MaterialRepository.createMaterial(safeTitle, cappedContent)) {
                        is NetworkResult.Success -> {
                            // This starts its own coroutine, so isUploading turns false before the
                            // refreshed list arrives.
                            fetchFromNetwork() // 创建成功后刷新列表
                        }
                        is NetworkResult.ClientError -> errorMessage = result.message
                        is NetworkResult.ServerError -> errorMessage =
                            if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    }
                } else {
                    errorMessage = "该文件无可提取的文字内容"
                }
            } catch (e: Exception) {
                // Covers exceptions from reading, parsing and createMaterial alike.
                errorMessage = "文件解析失败: ${e.message}"
            } finally {
                // Runs on success, error and exception, so the upload indicator never stays on
                // after this block.
                isUploading = false
            }
        }
    }

    /** 显示删除确认对话框 */
    fun requestDelete(id: String, title: String) {
        materialToDeleteId = id
        materialToDeleteTitle = title
        showDeleteDialog = true
    }

    /** 关闭删除确认对话框 */
    fun dismissDeleteDialog() {
        showDeleteDialog = false
        materialToDeleteId = null
        materialToDeleteTitle = null
    }

    /** 确认删除 → 调接口 → 刷新列表 */
    fun confirmDelete() {
        // A missing ID or one that is not numeric, such as "m1", returns here and leaves the
        // dialog open.
        val id = materialToDeleteId?.toIntOrNull() ?: return
        viewModelScope.launch {
            isDeleting = true
            errorMessage = null
            // Every result closes the dialog and clears its target, but only Success reloads the
            // list.
            when (val result = MaterialRepository.deleteMaterial(id)) {
                is NetworkResult.Success -> {
                    showDeleteDialog = false
                    materialToDeleteId = null
                    materialToDeleteTitle = null
                    fetchFromNetwork()
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                    showDeleteDialog = false
                    materialToDeleteId = null
                    materialToDeleteTitle = null
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    showDeleteDialog = false
                    materialToDeleteId = null
                    materialToDeleteTitle = null
                }
            }
            isDeleting = false
        }
    }

    /** 打开查看详情对话框
     * content 为空时触发 fetchMaterials 补全真实内容 */
    fun viewMaterial(material: Material) {
        // The dialog opens at once with the material as passed in, before any network work.
        viewingMaterial = material
        showViewDialog = true
        // 已有完整 content 则直接显示，不走网络
        if (material.content.isNotBlank()) return
        isFetchingMaterialDetail = true
        viewModelScope.launch {
            // Fetches the whole list, not one item, so the screen's materials are replaced as
            // well.
            val result = MaterialRepository.fetchMaterials()
            when (result) {
                is NetworkResult.Success -> {
                    // 用最新数据刷新 materials 列表，同时补全本次对话框数据
                    materials = result.data
                    val updated = result.data.find { it.id == material.id }
                    // If the ID is missing from the new list, the dialog keeps the original
                    // material with blank content.
                    if (updated != null) viewingMaterial = updated
                }
                is NetworkResult.ClientError -> {
                    // Failure text is put into the dialog's content instead of errorMessage, so it
                    // shows inside the open dialog.
                    viewingMaterial = material.copy(content = "加载失败: ${result.message}")
                }
                is NetworkResult.ServerError -> {
                    viewingMaterial = material.copy(
                        content = if (result.isNetworkError) "网络异常，请稍后重试"
                        else "服务器异常: ${result.message}"
                    )
                }
            }
            isFetchingMaterialDetail = false
        }
    }

    /** 关闭查看详情对话框 */
    fun dismissViewDialog() {
        showViewDialog = false
        // Also drops the material, so the next viewMaterial starts fresh.
        viewingMaterial = null
    }

    /** 清除高亮 */
    fun clearFocusedId() { focusedId = null }

    fun toggleSelection(id: String) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
    }

    /**
     * A linear search over the selection list, done once per call.
     */
    fun isSelected(id: String): Boolean = selectedIds.contains(id)

    fun confirmSelection(): List<String> {
        val ids = selectedIds.toList()
        // Titles come only from IDs present in materials and follow the list's order. With IDs
        // ["3","9"] and only "9" loaded, titles holds one entry.
        val titles = materials.filter { ids.contains(it.id) }.map { it.title }
        MaterialPickerState.setPendingSelectedIds(ids)
        MaterialPickerState.setPendingSelectedTitles(titles)
        // Written after the IDs and titles, marking the pending selection as committed for whoever
        // reads MaterialPickerState.
        MaterialPickerState.setPendingResultCommitted(true)
        return ids
    }
}
