/*
 * Shows the user's style profiles from StyleProfileViewModel as a scrolling list. It supports
 * pull-to-refresh, swipe or tap deletion behind a confirmation dialog, and a header that reports
 * style extraction in progress. The screen fetches once on entry, then reads the view model's
 * fields on each composition. When a nav back-stack entry returns with a profile id in its saved
 * state, the screen scrolls to that profile. A second effect scrolls to the highlighted profile,
 * and both scroll effects add one to the index because a header item sits above the profiles.
 * Deletion goes through the view model, which owns the confirm-dialog flag and the swipe state.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry

/**
 * onProfileSelected receives the tapped profile's id after the view model has recorded it as last
 * selected; the view model defaults to the Hilt instance scoped to the current navigation entry.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StyleProfileListScreen(
    onLogout: () -> Unit,
    onHomeClick: () -> Unit = {},
    onEditSelected: () -> Unit = {},
    onProfileSelected: (Long) -> Unit,
    viewModel: StyleProfileViewModel = hiltViewModel()
) {
    // These values are read straight from the view model on each composition and not copied, so
    // the spinner, list and progress header follow whatever the view model holds when the screen
    // recomposes.
    val profiles = viewModel.profiles
    val isLoading = viewModel.isLoading
    val isGenerating = viewModel.isGenerating
    val generatingProfileId = viewModel.generatingProfileId
   
    var hasEnteredScreen by remember { mutableStateOf(false) }
    var hasAutoScrolledToPreviousProfile by remember { mutableStateOf(false) }
    var targetScrollId by remember { mutableStateOf<Long?>(null) }
    var scrollHighlighterId by remember { mutableStateOf<Long?>(null) }
    
    var showErrorDialog by remember { mutableStateOf(false) }
    var latestJsonSnapshot by remember { mutableStateOf<String?>(null) }

    // One list state is shared by the LazyColumn and both scroll effects below, so either effect
    // can move the same list.
    val lazyListState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    
    // One-time fetch on enter
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition and not on
        // recomposition; later refreshes come from the pull gesture, which passes userInitiated =
        // true.
        viewModel.refresh()
    }
    
    // Listen for returning writing position
    val savedStateHandle = (LocalSavedStateRegistryOwner.current as? NavBackStackEntry)?.savedStateHandle
    // The handle exists only when the saved-state owner is a NavBackStackEntry; otherwise this
    // value is null and the return effect does nothing. The key string must match the one written
    // by the screen that returns here.
    val observedReturnId = savedStateHandle?.getStateFlow<Long?>("return_to_style_profile_id", null)?.collectAsState()?.value

    // Keyed on both the returned id and the list, so it reruns when either changes. The id is
    // cleared even when no profile matches, so the scroll happens only if that profile is already
    // in the list when the id is seen.
    LaunchedEffect(observedReturnId, profiles) {
        val returnId = observedReturnId
        if (returnId != null) {
            // indexOfFirst gives -1 when no profile has this id, which skips the scroll.
            val index = profiles.indexOfFirst { it.id == returnId }
            if (index >= 0) {
                targetScrollId = returnId
                // The list's item 0 is the header, so a profile at position 2 in profiles is lazy
                // item 3.
                lazyListState.animateScrollToItem(index + 1)
            }
            // Always clear the observed flag so it doesn't trigger again
            savedStateHandle?.set<Long?>("return_to_style_profile_id", null)
        }
    }
    
    // Auto scroll to highlighted profile
    LaunchedEffect(scrollHighlighterId, profiles) {
        // The effect reruns whenever the highlighted id or the profile list changes, so a reload
        // that still contains the highlighted profile scrolls to it again.
        val scrollId = scrollHighlighterId
        if (scrollId != null) {
            val index = profiles.indexOfFirst { it.id == scrollId }
            if (index >= 0) {
                // Same +1 offset as the return scroll, because item 0 is the header. An id not in
                // the list leaves the scroll position unchanged.
                lazyListState.animateScrollToItem(index + 1) // +1 for header
            }
        }
    }



    val isRefreshing = false

    // The spinner that is drawn takes its refreshing flag from viewModel.isRefreshing, passed to
    // each PullRefreshIndicator below. The state object here supplies the pull gesture and its
    // onRefresh callback.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh(userInitiated = true) }
    )

    // The PLANS tab is marked current. The style-profile tab callback does nothing because this
    // screen is already showing.
    AppScaffoldWithBottomTabs(
        currentTab = BottomTab.PLANS,
        onHomeClick = onHomeClick,
        onStyleProfileClick = { /* already here */ },
        onLogout = onLogout,
        onEditSelected = onEditSelected,
        actions = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The expanded flag is remembered inside the actions slot, so it belongs to this
                // menu alone and resets if the actions leave composition.
                var menuExpanded by remember { mutableStateOf(false) }
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("类别管理") },
                        onClick = {
                            menuExpanded = false
                            // TODO: 跳转到类别管理页面
                        },
                        leadingIcon = { Icon(Icons.Filled.Category, contentDescription = null) }
                    )
                    Divider()
                    // The menu is closed before onLogout runs, so it is not left expanded if
                    // logout does not navigate away.
                    DropdownMenuItem(
                        text = { Text("退出") },
                        onClick = {
                            menuExpanded = false
                            onLogout()
                        },
                        leadingIcon = { Icon(Icons.Filled.ExitToApp, contentDescription = null) }
                    )
                }
            }
        },
        snackbarHost = {
            null
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Three cases: still loading with no profiles shows a centered spinner; loaded but
            // empty shows a message that can still be pulled to refresh; any profiles show the
            // list. A reload with profiles already present keeps the list on screen.
            if (isLoading && profiles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (profiles.isEmpty()) {
                // pullRefresh reacts to nested scroll events, so the empty-state column is made
                // vertically scrollable to give the pull gesture something to act on when the
                // content does not fill the screen.
                Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState), contentAlignment = Alignment.TopStart) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("暂无类别，点击右上角 + 新增", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                    
                    PullRefreshIndicator(viewModel.isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .pullRefresh(pullRefreshState)
                        .pointerInput(Unit) {
                            // awaitFirstDown with requireUnconsumed = false sees every new touch,
                            // including ones children have consumed. It clears the swipe state at
                            // the start of each gesture and consumes nothing, so scrolling, taps
                            // and new swipes still reach the items.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                viewModel.clearSwipeState()
                            }
                        },
                    state = lazyListState,
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // This header is always item 0, which is why both scroll effects add one to a
                    // profile's index.
                    item {
                        Column(modifier = Modifier.fillMaxWidth()) {



                            // The progress block appears only while isGenerating. The name falls
                            // back to "-" when generatingProfileId is null or matches no loaded
                            // profile.
                            AnimatedVisibility(visible = isGenerating) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 24.dp, vertical = 8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text("正在提取风格: ${profiles.find { it.id == generatingProfileId }?.name ?: "-"} ...")
                                }
                            }
                        }
                    }

                    // Keying by id keeps each row's swipe and highlight state with its profile
                    // when rows are removed or reordered. Ids must be unique, since LazyColumn
                    // rejects duplicate keys.
                    items(profiles, key = { it.id }) { profile ->
                        HighlightWrapper(profileId = profile.id, highlightedId = scrollHighlighterId) {
                            // A swipe deletion gives a long-press haptic before calling
                            // deleteProfile. The delete action inside StyleProfileItem calls the
                            // same method without haptics.
                            SwipeToDeleteContainer(
                                viewModel = viewModel,
                                item = profile,
                                key = profile.id,
                                onDelete = { p ->
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    viewModel.deleteProfile(p)
                                },
                                content = { p ->
                                    StyleProfileItem(
                                        profile = p,
                                        viewModel = viewModel,
                                        onClick = {
                                            // Record last selected profile id before navigating to detail
                                            viewModel.setLastSelectedId(p.id)
                                            onProfileSelected(p.id)
                                        },
                                        onDelete = {
                                            viewModel.deleteProfile(p)
                                        }
                                    )
                                }
                            )
                        }
                    }
                }
            }
            // Declared last in the Box, so this indicator is drawn on top of whichever branch is
            // showing.
            PullRefreshIndicator(viewModel.isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
        }
    }

    // Error Dialog to show raw JSON for debugging
    if (showErrorDialog) {
        // Shows viewModel.error, or a fallback text, plus the saved JSON snapshot in a fixed 220
        // dp box that scrolls on its own. The clear button empties only the snapshot and leaves
        // the dialog open.
        AlertDialog(
            onDismissRequest = { showErrorDialog = false },
            title = { Text(text = "生成风格概要失败") },
            text = {
                Column {
                    Text(text = "错误：${viewModel.error ?: "未知错误"}")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "最近一次大模型返回 JSON：", style = MaterialTheme.typography.labelMedium)
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                            .padding(4.dp)
                    ) {
                        Text(
                            text = latestJsonSnapshot ?: "（无日志）",
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showErrorDialog = false }) { Text("关闭") }
            },
            dismissButton = {
                TextButton(onClick = {
                    latestJsonSnapshot = null
                }) { Text("清空日志") }
            }
        )
    }

    // 删除确认对话框
    if (viewModel.showDeleteConfirmDialog) {
        // Whether this dialog shows is decided only by the view model's flag. Dismissing and
        // cancelling both call cancelDeleteConfirm, and confirming calls confirmDeleteProfile, so
        // the dialog closes only when the view model resets the flag.
        AlertDialog(
            onDismissRequest = { viewModel.cancelDeleteConfirm() },
            title = { Text(text = "确认删除") },
            text = { Text(text = "此删除会影响所有已发布的商品，确定要删除吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmDeleteProfile() }) {
                    // The confirm label is red because confirming deletes the profile.
                    Text("确定", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDeleteConfirm() }) {
                    Text("取消")
                }
            }
        )
    }
}
