/*
 * Shows a modal dialog where the user either picks sample essays from a tree or ticks a box to use
 * a custom style with no essays. The tree has a root row, then one row per style profile whose
 * essays load on demand. State kept with remember holds the profiles, the essays loaded for each
 * profile, the ids being loaded or expanded, and the current selection. LaunchedEffect blocks
 * reset this state each time the dialog opens, expand the profiles that hold preselected essays,
 * reload profiles on the IO dispatcher and scroll the target profile into view. The `visible` flag
 * drives an internal flag, so closing can wait 300 ms before calling onDismissComplete.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 范文选择弹窗 — 可复用组件
 * 提供：
 * - 树形范文选择（父节点=风格资料，子节点=范文）
 * - 默认折叠所有父节点，滚动到选中项
 * - 底部"自定义风格，不参照范文"勾选框
 *
 * @param visible 是否显示
 * @param preSelectedEssayIds 预选的范文 ID 列表
 * @param preSelectedProfileId 预选的风格资料 ID
 * @param maxHeight 弹窗最大高度（dp），默认为屏幕高度 70%
 * @param onDismiss 取消回调
 * @param onConfirm 确认回调: (essayIds, essayTitles, profileId, isCustomStyleMode)
 */
@Composable
fun EssayPickerDialog(
    visible: Boolean,
    preSelectedEssayIds: List<String> = emptyList(),
    preSelectedProfileId: String? = null,
    maxHeight: Float = 0f,
    onDismiss: () -> Unit,
    onConfirm: (essayIds: List<String>, essayTitles: List<String>, profileId: String?, isCustomStyleMode: Boolean) -> Unit,
    onDismissComplete: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Coroutines started from this scope by loadEssaysForProfile are cancelled when the composable
    // leaves composition.
    val scope = rememberCoroutineScope()

    // 风格资料列表
    val profilesState = remember { mutableStateOf(AppRepository.getStyleProfiles()) }
    val profiles by profilesState
    // Cache of essays keyed by profile id, holding only essays with done == 1. A present key means
    // the profile has been loaded, even if its list is empty. Tree rows and the confirm titles
    // read only from this map.
    val loadedEssaysByProfileState = remember { mutableStateOf<Map<String, List<SampleEssay>>>(emptyMap()) }
    val loadedEssaysByProfile by loadedEssaysByProfileState
    // Starts true only when no profiles were available at first composition; later the open effect
    // raises it only when the list is empty at open time.
    var isLoadingProfiles by remember { mutableStateOf(profiles.isEmpty()) }
    // Ids with a fetch in flight. Rows use it to show a per-profile spinner, and
    // loadEssaysForProfile uses it to drop duplicate requests.
    var loadingProfileIds by remember { mutableStateOf(setOf<String>()) }

    // ─── 树形展开状态 ───
    var rootExpanded by remember { mutableStateOf(true) }
    // Starts empty, so every profile is collapsed until preselection or a tap adds its id. Ids are
    // removed only by toggling that row.
    var expandedProfileIds by remember { mutableStateOf(setOf<String>()) }

    // ─── 滚动 & 定位 ───
    val listState = rememberLazyListState()
    // Profile whose row the scroll effect should bring into view. revealPass is bumped to rerun
    // that effect when the same id is requested again, because writing an equal value to this
    // state would not change the effect key.
    var pendingRevealProfileId by remember { mutableStateOf<String?>(null) }
    var revealPass by remember { mutableIntStateOf(0) }
    // Measured pixel height of the list box. It is zero until first layout, and the scroll effect
    // does nothing while it is zero.
    var listViewportHeightPx by remember { mutableIntStateOf(0) }

    // ─── 选择状态 ───
    val selectedEssayIdsState = remember { mutableStateOf<Set<String>>(preSelectedEssayIds.toSet()) }
    var selectedEssayIds by selectedEssayIdsState
    // Holds the profile of the chosen essays. EssaySelectionAction moves it when an essay of
    // another profile is picked and clears it with the last deselection.
    val selectedStyleProfileIdState = remember { mutableStateOf<String?>(null) }
    var selectedStyleProfileId by selectedStyleProfileIdState
    // Custom mode starts on exactly when no essays are preselected, so an empty
    // preSelectedEssayIds opens with the box ticked.
    val isCustomStyleModeState = remember { mutableStateOf(preSelectedEssayIds.isEmpty()) }
    var isCustomStyleMode by isCustomStyleModeState

    // ─── 内部 dialog 状态 ───
    var internalDialogVisible by remember { mutableStateOf(false) }

    // ─── 加载指定风格资料的范文 ───
    fun loadEssaysForProfile(profileId: String) {
        // Skips a second fetch while one for the same id is running. Already loaded profiles are
        // not checked here, so callers test loadedEssaysByProfile themselves.
        if (profileId in loadingProfileIds) return
        scope.launch {
            // Marking the id before switching to IO lets the row show its spinner at once.
            loadingProfileIds = loadingProfileIds + profileId
            try {
                withContext(Dispatchers.IO) {
                    loadSampleEssays(profileId, loadedEssaysByProfileState)
                }
            } catch (_: Exception) {}
            // Runs after success and after a swallowed exception alike. A load that throws clears
            // the spinner and leaves no cache entry, so the next expand of that row fetches again.
            loadingProfileIds = loadingProfileIds - profileId
        }
    }

    // ─── 预选逻辑 ───
    suspend fun resolvePreselection(currentProfiles: List<StyleProfile>) {
        // With no preselected essays there is nothing to resolve; this return also means
        // preSelectedProfileId is ignored on its own when the essay list is empty.
        if (preSelectedEssayIds.isEmpty() || currentProfiles.isEmpty()) return
        val expandedSet = mutableSetOf<String>()
        for (profile in currentProfiles) {
            // Loads each profile's finished essays into the cache to find the preselected ids.
            loadSampleEssays(profile.id, loadedEssaysByProfileState)
            val hasTarget = loadedEssaysByProfile[profile.id].orEmpty().any { it.id in preSelectedEssayIds }
            if (hasTarget) {
                expandedSet.add(profile.id)
                // The first matching profile in list order wins. For example, with preselected
                // essays in profiles B and D, both rows expand and B becomes
                // selectedStyleProfileId.
                if (selectedStyleProfileId == null) {
                    selectedStyleProfileId = profile.id
                }
            }
        }
        // Fallback used only when no profile held a preselected essay and the given profile id
        // exists in the current list. Its essays are fetched asynchronously unless already cached.
        if (expandedSet.isEmpty() && preSelectedProfileId != null && currentProfiles.any { it.id == preSelectedProfileId }) {
            expandedSet.add(preSelectedProfileId)
            if (selectedStyleProfileId == null) {
                selectedStyleProfileId = preSelectedProfileId
            }
            if (preSelectedProfileId !in loadedEssaysByProfile) {
                loadEssaysForProfile(preSelectedProfileId)
            }
        }
        // Adds to the existing expansion instead of replacing it, so rows that are already open
        // stay open. Running this twice per open is harmless because set union ignores duplicates.
        expandedProfileIds = expandedProfileIds + expandedSet
    }

    // ─── 弹窗打开时重置并预选 ───
    LaunchedEffect(internalDialogVisible) {
        // 有锁定的风格资料时，请求滚动到该项
        fun requestPreselectionReveal() {
            // With no resolved profile there is nothing to reveal, and any earlier pending id is
            // left as it was.
            val lockedId = selectedStyleProfileId ?: return
            pendingRevealProfileId = lockedId
            // Bumping the counter reruns the scroll effect even when lockedId equals the current
            // pending id.
            revealPass++
        }

        // The effect is keyed on internalDialogVisible, so it also runs on close; this return
        // skips the reset in that case.
        if (!internalDialogVisible) return@LaunchedEffect

        // Reset selection state on reopen
        selectedEssayIds = preSelectedEssayIds.toSet()
        // Cleared so resolvePreselection picks the profile fresh from the current data instead of
        // keeping the previous session's choice.
        selectedStyleProfileId = null
        isCustomStyleMode = preSelectedEssayIds.isEmpty()

        // 先用已有数据预选，立即滚动到位
        resolvePreselection(profiles)
        requestPreselectionReveal()

        // 在 IO 线程重新加载风格资料
        val hadProfilesAtStart = profiles.isNotEmpty()
        // The spinner appears only when the list was empty at open; otherwise the old list stays
        // visible during the reload.
        if (!hadProfilesAtStart) {
            isLoadingProfiles = true
        }
        try {
            withContext(Dispatchers.IO) {
                loadStyleProfiles(hadProfilesAtStart, profilesState)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ToastHelper.show(context, "加载风格资料失败")
        }

        // 重新预选并展开（支持预选项在异步加载的新风格中）
        resolvePreselection(profiles)

        // Cleared after the second preselection pass, so the list first appears with its
        // preselected rows already expanded.
        if (!hadProfilesAtStart) {
            isLoadingProfiles = false
        }

        // A second reveal covers a preselected profile that exists only in the reloaded list, or
        // whose index moved.
        requestPreselectionReveal()
    }

    // visible 变化时管理内部状态
    LaunchedEffect(visible) {
        if (visible) {
            // Showing is immediate; the open effect above reacts to this flag.
            internalDialogVisible = true
        } else {
            // The dialog leaves composition right away, and this also tears down the scroll effect
            // declared inside it.
            if (!internalDialogVisible) return@LaunchedEffect
            internalDialogVisible = false
            // onDismissComplete fires 300 ms after hiding. If visible turns true within that wait,
            // the effect restarts and the pending callback is cancelled.
            delay(300)
            onDismissComplete?.invoke()
        }
    }

    // ─── Dialog 渲染 ───
    if (internalDialogVisible) {
        // 当范文列表刚加载完成时，也触发滚动定位
        val pendingId = pendingRevealProfileId
        // Becomes true when the pending profile's essays reach the cache. That changes the effect
        // key and reruns the scroll after an asynchronous load, once the expanded row holds its
        // children.
        val inLoaded = pendingId != null && loadedEssaysByProfile.containsKey(pendingId)

        // 延迟触发滚动定位
        LaunchedEffect(pendingRevealProfileId, revealPass, inLoaded) {
            val profileId = pendingRevealProfileId ?: return@LaunchedEffect
            // Item 0 is the root row, so the profile at position k is list item k + 1. An id not
            // found gives -1 + 1 = 0, which fails the >= 1 check below.
            val profileIdx = profiles.indexOfFirst { it.id == profileId }
            val targetIndex = profileIdx + 1  // +1 for header

            // No scrolling happens until the list box has been measured.
            if (targetIndex >= 1 && listViewportHeightPx > 0) {
                // The 100 ms wait lets a newly expanded row lay out its children before layoutInfo
                // is read.
                delay(100)
                val layoutInfo = listState.layoutInfo
                val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
                // If the target row is not on screen at all, scrolling aligns its top with the top
                // of the list.
                if (visibleItem == null) {
                    listState.animateScrollToItem(targetIndex)
                    return@LaunchedEffect
                }

                val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull() ?: return@LaunchedEffect
                // Adding the first item's scroll offset back gives the position of the list's top
                // edge, so the next line yields the target row's distance below that edge in
                // pixels.
                val firstVisibleFullOffset = firstVisible.offset + listState.firstVisibleItemScrollOffset
                val targetVisibleOffset = visibleItem.offset - firstVisibleFullOffset
                // A row whose top sits above the visible area is aligned to the top.
                if (targetVisibleOffset < 0) {
                    listState.animateScrollToItem(targetIndex)
                    return@LaunchedEffect
                }

                // Worked case: viewport 600, row top at 450, row height 300 gives bottom 750 and
                // offscreenBottom 150.
                val targetBottomOffset = targetVisibleOffset + visibleItem.size
                val offscreenBottom = targetBottomOffset - listViewportHeightPx
                // A row that already fits fully on screen leaves the list where it is.
                if (offscreenBottom > 0 && targetVisibleOffset > 0) {
                    // Scrolls just enough to show the row's bottom, but never past its top. In the
                    // case above delta is min(150, 450) = 150. For a row at 200 with height 900,
                    // offscreenBottom is 500 and delta is 200, so the row's top lands at the
                    // viewport top.
                    val scrollDelta = minOf(offscreenBottom, targetVisibleOffset)
                    // animateScrollToItem takes an index and an in-item offset, so the new top
                    // position is mapped onto whichever visible item spans it.
                    val targetFullOffset = firstVisibleFullOffset + scrollDelta
                    val targetVisibleItem = layoutInfo.visibleItemsInfo
                        .firstOrNull { it.offset <= targetFullOffset && targetFullOffset < it.offset + it.size }
                    if (targetVisibleItem != null) {
                        // Scrolls to that item at the remaining offset inside it, moving the list
                        // by exactly scrollDelta pixels.
                        listState.animateScrollToItem(targetVisibleItem.index, targetFullOffset - targetVisibleItem.offset)
                    } else {
                        // If no visible item spans the new top position, the row's top is aligned
                        // to the list top instead.
                        listState.animateScrollToItem(targetIndex)
                    }
                }
            }
        }

        // A maxHeight of zero or less means 70% of the screen height; for example, an 800 dp
        // screen gives 560 dp.
        val sheetMaxHeight = if (maxHeight > 0f) maxHeight.dp else LocalConfiguration.current.screenHeightDp.dp * 0.7f

        // Taps outside do not close the dialog. onDismissRequest, for example the back key, and
        // the Cancel button only call onDismiss; the caller must then set visible to false.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false,
            )
        ) {
            // Clipping keeps children from drawing past the rounded corners of the surface below.
            Box(
                modifier = Modifier
                    .heightIn(max = sheetMaxHeight)
                    .clip(RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                Surface(
                    shape = RoundedCornerShape(28.dp),
                    color = LocalAppColors.current.dialogBg,
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // ─── 顶部区域 ───
                        Surface(
                            color = LocalAppColors.current.dialogBg,
                        ) {
                            Column {
                                // 横向分割线
                                HorizontalDivider(
                                    thickness = 1.dp,
                                    color = LocalAppColors.current.topBarDivider,
                                )
                            }
                        }

                        // ─── 范文列表（树形结构）───
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .onSizeChanged { listViewportHeightPx = it.height },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Branch order matters: the spinner takes priority over the empty
                            // message, so an empty list during the first load shows loading rather
                            // than no data.
                            when {
                                isLoadingProfiles -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator()
                                    }
                                }

                                profiles.isEmpty() -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "暂无范文数据",
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onSurface,
                                        )
                                    }
                                }

                                else -> {
                                    // Shares listState with the scroll effect, which reads its
                                    // layoutInfo and drives its scrolling.
                                    LazyColumn(
                                        modifier = Modifier.fillMaxSize(),
                                        state = listState,
                                        contentPadding = PaddingValues(bottom = 8.dp)
                                    ) {
                                        // ─── 根节点：范文库 ───
                                        item(key = "__root__") {
                                            // Collapsing the root removes every profile row from
                                            // the list but keeps expandedProfileIds, so expanding
                                            // it again restores each row's state.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable { rootExpanded = !rootExpanded }
                                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(
                                                    if (rootExpanded) Icons.Default.ArrowDropDown else Icons.Default.ArrowRight,
                                                    contentDescription = if (rootExpanded) "收起" else "展开",
                                                    modifier = Modifier.size(20.dp),
                                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(modifier = Modifier.width(8.dp))
                                                Text(
                                                    "范文库",
                                                    fontWeight = FontWeight.Medium,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    modifier = Modifier.weight(1f)
                                                )
                                            }
                                            HorizontalDivider(
                                                modifier = Modifier.padding(start = 16.dp),
                                                thickness = 0.3.dp,
                                                color = LocalAppColors.current.topBarDivider,
                                            )
                                        }

                                        if (rootExpanded) {
                                            // Keying rows by profile id keeps each row's identity
                                            // when the profile list is reloaded.
                                            items(profiles, key = { it.id }) { profile ->
                                                StyleProfileTreeItem(
                                                    profile = profile,
                                                    isHighlighted = false,
                                                    isExpanded = profile.id in expandedProfileIds,
                                                    essays = loadedEssaysByProfile[profile.id] ?: emptyList(),
                                                    isLoadingEssays = profile.id in loadingProfileIds,
                                                    onToggleExpand = {
                                                        val newSet = if (profile.id in expandedProfileIds) {
                                                            // Collapsing never scrolls; only the expand branches
                                                            // below request a reveal.
                                                            expandedProfileIds - profile.id
                                                        } else {
                                                            expandedProfileIds + profile.id
                                                        }
                                                        expandedProfileIds = newSet

                                                        if (profile.id in newSet && profile.id !in loadedEssaysByProfile) {
                                                            // For an uncached profile, the scroll waits for the
                                                            // load: inLoaded flips when the essays arrive, which
                                                            // reruns the effect with the grown row.
                                                            pendingRevealProfileId = profile.id
                                                            loadEssaysForProfile(profile.id)
                                                        } else if (profile.id in newSet) {
                                                            // For a cached profile, the counter bump reruns the
                                                            // scroll at once.
                                                            pendingRevealProfileId = profile.id
                                                            revealPass++
                                                        }
                                                    },
                                                    selectedEssayIds = selectedEssayIds,
                                                    onEssaySelect = { essay ->
                                                        EssaySelectionAction(
                                                            essay.id in selectedEssayIds, essay,
                                                            selectedStyleProfileId.let { it != null && it != essay.profileId },
                                                            context, selectedEssayIdsState, selectedStyleProfileIdState, isCustomStyleModeState
                                                        )()
                                                    },
                                                    onRevealed = null
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // ─── 底部操作区域 ───
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    LocalAppColors.current.dialogBg
                                )
                        ) {
                            HorizontalDivider(
                                thickness = 1.dp,
                                color = LocalAppColors.current.topBarDivider,
                            )

                            // 自定义风格勾选框（小勾选框，极淡字体）
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Ticking the box clears the chosen essays and profile;
                                        // unticking restores nothing, so the selection stays
                                        // empty.
                                        isCustomStyleMode = !isCustomStyleMode
                                        if (isCustomStyleMode) {
                                            selectedEssayIds = emptySet()
                                            selectedStyleProfileId = null
                                        }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onCheckedChange is null, so the surrounding row's clickable does
                                // all the toggling; the scale shrinks the box to 75%.
                                Checkbox(
                                    checked = isCustomStyleMode,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(24.dp).scale(0.75f)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "自定义风格，不参照范文",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }

                            // 取消 + 选定范文 按钮
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Cancel only calls onDismiss and does not hide the dialog itself.
                                OutlinedButton(
                                    onClick = onDismiss,
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    border = BorderStroke(1.dp, Color(0xFFCCCCCC))
                                ) {
                                    Text(
                                        text = "取消",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.padding(vertical = 10.dp)
                                    )
                                }

                                Spacer(modifier = Modifier.width(12.dp))

                                OutlinedButton(
                                    onClick = {
                                        if (isCustomStyleMode) {
                                            // Custom mode always reports empty lists, a null
                                            // profile and true.
                                            onConfirm(emptyList(), emptyList(), null, true)
                                        } else {
                                            val essayTitles = mutableListOf<String>()
                                            // Titles are gathered by walking the cache in
                                            // insertion order, that is, the order profiles were
                                            // loaded, not the order of selection. An id whose
                                            // essay is not in the cache adds no title, so the two
                                            // lists need not match in length or order.
                                            for ((_, essays) in loadedEssaysByProfile) {
                                                essays.forEach { essay ->
                                                    if (essay.id in selectedEssayIds) {
                                                        essayTitles.add(essay.title)
                                                    }
                                                }
                                            }
                                            // Ids are passed in set order, with the profile
                                            // recorded for the first selection.
                                            onConfirm(
                                                selectedEssayIds.toList(),
                                                essayTitles,
                                                selectedStyleProfileId,
                                                false
                                            )
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    border = BorderStroke(1.dp, Color(0xFFCCCCCC))
                                ) {
                                    Text(
                                        "选定范文",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.padding(vertical = 10.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 范文树中的一个风格资料节点：资料行，展开后列出其范文（可勾选）。 */
@Composable
private fun StyleProfileTreeItem(
    profile: StyleProfile,
    isHighlighted: Boolean,
    isExpanded: Boolean,
    essays: List<SampleEssay>,
    isLoadingEssays: Boolean,
    onToggleExpand: () -> Unit,
    selectedEssayIds: Set<String>,
    onEssaySelect: (SampleEssay) -> Unit,
    onRevealed: (() -> Unit)?,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleExpand)
                .padding(start = 32.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (isExpanded) Icons.Default.ArrowDropDown else Icons.Default.ArrowRight,
                contentDescription = if (isExpanded) "收起" else "展开",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(profile.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (isLoadingEssays) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(start = 32.dp), thickness = 0.3.dp, color = LocalAppColors.current.topBarDivider)
        if (isExpanded && !isLoadingEssays) {
            essays.forEach { essay ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onEssaySelect(essay) }
                        .padding(start = 44.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = essay.id in selectedEssayIds,
                        onCheckedChange = null,
                        modifier = Modifier.size(24.dp).scale(0.75f)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = essay.title,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
