/*
 * Shows a list of recently generated articles, with a top bar for generating, importing, filtering
 * and searching them, pull-to-refresh, paging at the list's end, and a set of dialogs. All state
 * lives in RecentGeneratedViewModel: the composables read its fields and call its methods, and
 * each dialog appears only while its flag is set. Keyed LaunchedEffects turn view-model triggers
 * into one-shot actions such as scrolling, toasts and notices, then clear or consume them. The
 * file picker, the paste check and the web fetcher in the import flow all feed their results back
 * to the same view model. The top-level lambdas hold fixed slot content that the screen passes
 * straight into Material slots.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TipsAndUpdates
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.data.repository.RecentlyBrowsedRepository
import com.ralrazo.aiwriter.ui.components.HiddenWebPageFetcher
import com.ralrazo.aiwriter.ui.components.Link2Icon
import com.ralrazo.aiwriter.ui.components.RecommendedTitleDialog
import com.ralrazo.aiwriter.ui.components.RenameArticleDialog
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.launch

/**
 * Declared as top-level lambda values so they can be passed straight into slot parameters such as
 * `content = showAllArticlesText`. This one is the icon for the "generate article" top-bar button.
 */
internal val generateArticleIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "生成文章",
    )
}

/**
 * Has a RowScope receiver so it fits TextButton's content slot directly.
 */
internal val showAllArticlesText: @Composable RowScope.() -> Unit = {
    Text("显示全部文章")
}

internal val importArticleIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_upload_outline),
        contentDescription = "导入文章",
        modifier = Modifier.size(18.dp),
    )
}

// Funnel-shaped filter icon drawn with two stroked paths
internal val filterIcon: @Composable () -> Unit = {
    val phoneColor = MaterialTheme.colorScheme.onSurface
    Canvas(modifier = Modifier.size(20.dp)) {
        // Strokes are converted from dp so the icon keeps the same line weight at any density. On
        // the 20dp canvas all positions below are fractions of width or height, so the shape
        // scales with the size modifier.
        val phoneStroke = 1.5.dp.toPx()
        val notchStroke = 1.0.dp.toPx()
        val w = size.width
        val h = size.height
        // Worked with h = w = 20dp: outerMargin 3.2, bodyBottom 16.4, labelY = 3.2 + 13.2 × 0.45 ≈
        // 9.14, stems at x 8.4 and 11.6, top edge from x 4 to 16.
        val outerMargin = 0.16f * h
        val bodyBottom = h - 0.18f * h
        val labelY = outerMargin + (bodyBottom - outerMargin) * 0.45f
        val notchHalfWidth = w * 0.08f
        val notchDepth = h * 0.07f
        val centerX = w / 2f
        val bodyLeftX = 0.2f * w
        val bodyRightX = w - 0.2f * w
        // Open path for the funnel: the left stem rises from y ≈ 17.8dp to labelY, then the rim
        // runs out to the top-left, across the top, back to the right stem, and down to y ≈
        // 15.0dp. It is never closed, so the stem bottoms stay open.
        val body =
            Path().apply {
                moveTo(centerX - notchHalfWidth, bodyBottom + notchDepth)
                lineTo(centerX - notchHalfWidth, labelY)
                lineTo(bodyLeftX, outerMargin)
                lineTo(bodyRightX, outerMargin)
                lineTo(centerX + notchHalfWidth, labelY)
                lineTo(centerX + notchHalfWidth, bodyBottom - notchDepth)
            }
        drawPath(path = body, color = phoneColor, style = Stroke(width = phoneStroke))

        // Thinner diagonal that joins the right stem's end (bodyBottom − notchDepth) to the left
        // stem's end (bodyBottom + notchDepth), giving the funnel spout a slanted base.
        val notch =
            Path().apply {
                moveTo(centerX + notchHalfWidth, bodyBottom - notchDepth)
                lineTo(centerX - notchHalfWidth, bodyBottom + notchDepth)
            }
        drawPath(path = notch, color = phoneColor, style = Stroke(width = notchStroke))
    }
}

internal val titleSuggestionText: @Composable () -> Unit = {
    Text("标题智能推荐")
}

/**
 * The content description is null because the icon only decorates the text next to it, in the same
 * menu entry.
 */
internal val titleSuggestionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.TipsAndUpdates,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * Has a LazyItemScope receiver so it can be passed as `item(content = ...)`. It is the list footer
 * shown while the next page loads.
 */
internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
    }
}

internal val editTitleText: @Composable () -> Unit = {
    Text("修改标题")
}

/**
 * Footer shown once the view model reports that no more pages exist.
 */
internal val noMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "—— 没有更多了 ——",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
    }
}

internal val editTitleIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

internal val deleteText: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

/**
 * Tinted with the error colour to match deleteText, marking the action as destructive.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val confirmDeleteTitle: @Composable () -> Unit = {
    Text("确认删除", style = MaterialTheme.typography.titleMedium)
}

internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val titleSuggestionDialogTitle: @Composable () -> Unit = {
    Text("标题智能推荐", style = MaterialTheme.typography.titleMedium)
}

internal val overwriteTitlesMessage: @Composable () -> Unit = {
    Text("将覆盖当前待选标题，是否继续？")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val webLinkLabel: @Composable () -> Unit = {
    Text("网页链接")
}

internal val webLinkPlaceholder: @Composable () -> Unit = {
    Text("输入网页链接")
}

internal val titleLabel: @Composable () -> Unit = { Text("标题") }

internal val confirmOverwriteButtonContent: @Composable RowScope.() -> Unit = {
    Text("确定")
}

internal val cancelOverwriteButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * 工作台（底部 Tab 1）：最近生成的文章列表，顶部有生成文章、导入文章与筛选入口。
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RecentGeneratedScreen(
    viewModel: RecentGeneratedViewModel,
    onArticleClick: (articleId: String) -> Unit,
    onUpgradeMembership: () -> Unit = {},
) {
    // The context is captured here because the toasts and the import notice are raised from
    // coroutines, where LocalContext cannot be read.
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current

    // 滚动时清除聚焦状态
    LaunchedEffect(listState.isScrollInProgress) {
        // The key flips both when scrolling starts and when it stops, so the effect reruns each
        // time. The check makes it clear focus only at the start of a scroll, and only when
        // something is focused.
        if (listState.isScrollInProgress && viewModel.focusedId != null) {
            viewModel.clearFocusedId()
        }
    }
    // 滚回顶部：刷新出新条目、同 Tab 再次点击
    LaunchedEffect(viewModel.scrollToTopTrigger) {
        // The consume call returns whether a request was pending, so recomposing with the same
        // trigger value does not scroll again. This path jumps instantly, while the tab re-tap
        // below animates.
        if (viewModel.consumeScrollToTop()) listState.scrollToItem(0)
    }
    LaunchedEffect(viewModel.tabScrollTrigger) {
        if (viewModel.consumeTabScroll()) listState.animateScrollToItem(0)
    }
    // 恢复保存的滚动位置（从文章详情返回时）
    LaunchedEffect(viewModel.scrollRestoreTrigger) {
        // Also runs on first composition, because a keyed LaunchedEffect always starts once. The
        // saved index and offset are applied even when no return from detail has happened yet.
        listState.scrollToItem(viewModel.savedScrollIndex, viewModel.savedScrollOffset)
    }
    // 滚到接近底部时加载下一页；每页加载完成后放开一次性标记
    val loadMoreGuard = remember { mutableStateOf(false) }
    // Any change in the article count, such as a page arriving, a refresh or a deletion, clears
    // the guard that the collector shares, so the next approach to the end can fire again.
    LaunchedEffect(viewModel.articles.size) { loadMoreGuard.value = false }
    // Keyed on listState, so a single collector lives for the whole screen. snapshotFlow re-emits
    // only when the boolean changes.
    LaunchedEffect(listState) {
        snapshotFlow {
            // Compose reads the layout info inside the snapshot block, so the value is recomputed
            // as the list scrolls. It is −1 when nothing is visible, which keeps an empty list
            // from counting as "near the end".
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The count includes the footer item. For example, with 20 items in total the value
            // turns true once index 17 is the last visible one; at 16 it is false.
            lastVisible >= 0 && lastVisible >= listState.layoutInfo.totalItemsCount - 3
        }.collect(LoadMoreCollector(viewModel, loadMoreGuard))
    }

    // 错误与标题提示：Toast 后清除
    LaunchedEffect(viewModel.errorMessage) {
        // Clearing sets the message to null, which restarts this effect with nothing to show. A
        // later error with the same text still shows, because the key passes through null in
        // between.
        viewModel.errorMessage?.let { message ->
            ToastHelper.show(context, message)
            viewModel.clearError()
        }
    }
    LaunchedEffect(viewModel.titleMessage) {
        viewModel.titleMessage?.let { message ->
            ToastHelper.show(context, message)
            viewModel.clearTitleMessage()
        }
    }
    // Remembers the notice trigger value from first composition in a mutable state. That state
    // goes to the helper together with the view model each time the trigger changes.
    val lastUsageNoticeTrigger = remember { mutableStateOf(viewModel.importUrlNoticeTrigger) }
    LaunchedEffect(viewModel.importUrlNoticeTrigger) {
        showImportUrlNoticeIfNeeded(viewModel, context, lastUsageNoticeTrigger)
    }

    // The refreshing flag comes from the view model, so the indicator stays up until the view
    // model clears isRefreshing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = viewModel.isRefreshing,
        onRefresh = { viewModel.pullToRefresh() }
    )

    Scaffold(
        topBar = {
            Surface(color = LocalAppColors.current.topBarBg) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(start = 16.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted spacer takes all spare width, pushing every button to the
                        // end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        // 分类筛选或标题搜索中：显示"显示全部文章"
                        if (viewModel.categoryFilterName != null || viewModel.isTitleSearchActive) {
                            // When both a search and a category filter are active, the first tap
                            // only closes the search. The filter stays, and so does the button,
                            // until a second tap clears it.
                            TextButton(
                                onClick = {
                                    if (viewModel.isTitleSearchActive) viewModel.closeTitleSearchBar()
                                    else viewModel.clearCategoryFilter()
                                },
                                content = showAllArticlesText
                            )
                        }
                        IconButton(onClick = { viewModel.openFreeWritingDialog() }) { generateArticleIcon() }
                        IconButton(onClick = { viewModel.showImportArticleDialog() }) { importArticleIcon() }
                        // The Box wraps the filter button so the dropdown is composed next to it.
                        // The menu is given zero anchor values and a callback that ignores
                        // intersect changes.
                        Box {
                            IconButton(onClick = { viewModel.toggleFilterMenu() }) { filterIcon() }
                            if (viewModel.showFilterMenu) {
                                FilterDropdownMenu(
                                    viewModel = viewModel,
                                    anchorX = 0f,
                                    anchorWidth = 0f,
                                    anchorY = 0f,
                                    onTriangleIntersectChanged = { _, _ -> }
                                )
                            }
                        }
                    }
                    // The search bar sits inside the top bar's Column, between the action row and
                    // the divider, so opening it makes the top bar taller.
                    if (viewModel.showTitleSearchBar) {
                        TitleSearchBar(viewModel)
                    }
                    HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .pullRefresh(pullRefreshState)
        ) {
            // The spinner replaces the list only on an empty first load. Once articles exist,
            // further loading keeps the list visible.
            if (viewModel.isLoading && viewModel.articles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (viewModel.articles.isEmpty()) {
                // The empty state scrolls vertically so the pullRefresh modifier, which reacts to
                // nested scroll, can still receive a pull gesture when no list is present.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "暂无生成文章",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // Called inside the LazyColumn builder, so it adds the article rows to the
                    // list before the footer.
                    RecentGeneratedArticleItem(viewModel.articles, viewModel, listState, onArticleClick, haptic)
                    // Loading takes priority over "no more". When more pages exist and none is
                    // loading, no footer is added.
                    if (viewModel.isLoadingMore) {
                        item(content = loadingMoreItem)
                    } else if (!viewModel.hasMore) {
                        item(content = noMoreItem)
                    }
                }
            }
            // Placed last in the Box so it draws above the list or the empty state.
            PullRefreshIndicator(
                refreshing = viewModel.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }

    // 网页内容提取（URL 导入），结果回到 ViewModel
    HiddenWebPageFetcher(
        task = viewModel.webFetchTask,
        onSuccess = { taskId, pageTitle, content -> viewModel.onWebPageExtracted(taskId, pageTitle, content) },
        onError = { taskId, message -> viewModel.onWebPageFetchFailed(taskId, message) }
    )

    // The membership-upgrade callback is passed through as the dialogs' onClose.
    FreeWritingDialogs(viewModel, onClose = onUpgradeMembership)

    // The import dialog, including its nested URL confirmation, is composed only while this flag
    // is set.
    if (viewModel.showImportDialog) {
        ImportArticleDialog(viewModel)
    }

    // 删除确认对话框
    if (viewModel.showDeleteDialog && viewModel.articleToDeleteId != null) {
        // Shown only when a target id is set as well, so a delete flag without an article renders
        // nothing.
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmDelete() },
                    enabled = !viewModel.isDeleting
                ) {
                    // While the delete runs, the confirm button is disabled and shows a small
                    // spinner before its label.
                    if (viewModel.isDeleting) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDeleteDialog() },
                    enabled = !viewModel.isDeleting,
                    content = cancelDeleteButtonContent
                )
            },
            title = confirmDeleteTitle,
            text = {
                val title = viewModel.articleToDeleteTitle
                Text(
                    text = if (viewModel.articleToDeleteVersionCount > 1) {
                        "确定要删除「$title」的所有版本吗？"
                    } else {
                        "确定要删除「$title」吗？"
                    }
                )
            }
        )
    }

    // 重命名对话框
    if (viewModel.showRenameDialog) {
        // The dialog is fully controlled: input, loading state and every action are routed back to
        // the view model.
        RenameArticleDialog(
            titleInput = viewModel.renameTitleInput,
            isLoading = viewModel.isRenaming,
            onTitleChange = { viewModel.updateRenameTitleInput(it) },
            onConfirm = { viewModel.confirmRename() },
            onDismiss = { viewModel.dismissRenameDialog() }
        )
    }

    // 标题推荐覆盖确认
    if (viewModel.showTitleOverwriteConfirm) {
        // Confirming lets the view model go ahead with replacing the current candidate titles.
        // Cancelling keeps them.
        AlertDialog(
            onDismissRequest = { viewModel.dismissTitleOverwriteConfirm() },
            title = titleSuggestionDialogTitle,
            text = overwriteTitlesMessage,
            confirmButton = {
                TextButton(onClick = { viewModel.confirmTitleOverwrite() }, content = confirmOverwriteButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissTitleOverwriteConfirm() }, content = cancelOverwriteButtonContent)
            }
        )
    }

    // 推荐标题选择
    if (viewModel.showTitleDialog) {
        // The selection, free-text input and submit state all live in the view model, so closing
        // and reopening the dialog keeps whatever the view model still holds.
        RecommendedTitleDialog(
            isLoading = viewModel.isTitleDialogLoading,
            titles = viewModel.titleDialogTitles,
            selectedIndex = viewModel.titleDialogSelectedIndex,
            titleInput = viewModel.titleDialogInput,
            isSubmitting = viewModel.isAdoptingTitle,
            onSelectTitle = { viewModel.selectTitleOption(it) },
            onTitleChange = { viewModel.updateTitleDialogInput(it) },
            onConfirm = { viewModel.confirmAdoptTitle() },
            onAbandon = { viewModel.abandonTitleRecommend() },
            onDismiss = { viewModel.dismissTitleDialog() }
        )
    }

    // 最近浏览
    val scope = rememberCoroutineScope()
    // The scope is remembered outside this `if`, so a coroutine launched from a row keeps running
    // after the dialog leaves composition on dismiss.
    if (viewModel.showRecentlyBrowsedDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissRecentlyBrowsedDialog() },
            title = { Text("最近浏览") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The records are read during composition each time the dialog recomposes, not
                    // kept in view-model state.
                    RecentlyBrowsedRepository.records().forEach { record ->
                        Text(
                            text = record.title,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    /**
                                     * The dialog is dismissed first; the article opens afterwards
                                     * through the delayed helper.
                                     */
                                    viewModel.dismissRecentlyBrowsedDialog()
                                    scope.launch { openArticleAfterDelay(onArticleClick, record.articleId) }
                                }
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.dismissRecentlyBrowsedDialog() }, content = cancelButtonContent)
            }
        )
    }
}

/** 标题搜索栏：输入关键字后按搜索提交 */
@Composable
private fun TitleSearchBar(viewModel: RecentGeneratedViewModel) {
    // The text field takes the row's remaining width; the search and close buttons keep their
    // natural size.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Writes go straight to the view model's field. Both the keyboard's search action and the
        // search icon call the same submit.
        OutlinedTextField(
            value = viewModel.titleSearchInput,
            onValueChange = { viewModel.titleSearchInput = it },
            placeholder = { Text("搜索文章") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.submitTitleSearch() }),
            modifier = Modifier.weight(1f),
            colors = dialogTextFieldColors()
        )
        IconButton(onClick = { viewModel.submitTitleSearch() }) {
            Icon(Icons.Outlined.Search, contentDescription = "搜索文章")
        }
        IconButton(onClick = { viewModel.closeTitleSearchBar() }) {
            Icon(Icons.Filled.Close, contentDescription = "取消")
        }
    }
}

/** 导入文章弹窗：粘贴文本、选择文件（txt/docx/pdf）或输入网页链接 */
@Composable
private fun ImportArticleDialog(viewModel: RecentGeneratedViewModel) {
    // The launcher is registered while the dialog is in composition. A null Uri, which comes back
    // when the picker is cancelled, is ignored.
    val context = LocalContext.current
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) viewModel.onImportFileSelected(context, uri)
    }
    // The form counts as busy during either the final import or file parsing. Both lock the fields
    // and the file button.
    val busy = viewModel.isImporting || viewModel.isImportParsingFile
    AlertDialog(
        onDismissRequest = { viewModel.dismissImportDialog() },
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("导入文章", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The picker is limited to plain text, Word .docx and PDF MIME types.
                IconButton(
                    onClick = {
                        filePicker.launch(
                            arrayOf(
                                "text/plain",
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                "application/pdf",
                            )
                        )
                    },
                    enabled = !busy
                ) {
                    // During file parsing the paper-clip icon becomes a spinner in the same slot.
                    if (viewModel.isImportParsingFile) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Filled.AttachFile, contentDescription = "选择文件", modifier = Modifier.size(18.dp))
                    }
                }
                // Disabled only while a URL fetch runs; toggling the bar does not depend on the
                // other busy states.
                IconButton(onClick = { viewModel.toggleUrlImportBar() }, enabled = !viewModel.isFetchingUrl) {
                    Icon(Link2Icon, contentDescription = "通过链接导入", modifier = Modifier.size(18.dp))
                }
            }
        },
        text = {
            Column(modifier = Modifier.widthIn(min = 432.dp).verticalScroll(rememberScrollState())) {
                // Fetching needs a non-blank URL and no fetch already running. While one runs the
                // button shows a spinner instead of its label.
                if (viewModel.showUrlImportBar) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = viewModel.urlImportInput,
                            onValueChange = { viewModel.urlImportInput = it },
                            modifier = Modifier.weight(1f),
                            enabled = !viewModel.isFetchingUrl,
                            label = webLinkLabel,
                            placeholder = webLinkPlaceholder,
                            singleLine = true,
                            colors = dialogTextFieldColors()
                        )
                        TextButton(
                            onClick = { viewModel.fetchFromUrl() },
                            enabled = !viewModel.isFetchingUrl && viewModel.urlImportInput.isNotBlank()
                        ) {
                            if (viewModel.isFetchingUrl) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                Text("获取")
                            }
                        }
                    }
                }
                // Input is cut to AppConstants.MAX_TITLE_LENGTH, so pasting a longer title keeps
                // only the first part.
                OutlinedTextField(
                    value = viewModel.importTitle,
                    onValueChange = { viewModel.importTitle = it.take(AppConstants.MAX_TITLE_LENGTH) },
                    label = titleLabel,
                    supportingText = { Text("${viewModel.importTitle.length}/80") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogTextFieldColors()
                )
                // The paste check compares against the old content before assigning the new value,
                // so this order matters. For example, going from 10 to 25 characters counts as a
                // paste, typing one character does not, and a same-length replacement does not
                // either.
                OutlinedTextField(
                    value = viewModel.importContent,
                    onValueChange = { value ->
                        // 一次多于一个字符的输入视为粘贴，检查其中的链接
                        val pasted = value.length - viewModel.importContent.length > 1
                        viewModel.importContent = value
                        if (pasted) viewModel.onImportContentPasted()
                    },
                    label = { Text("文章内容（必填）") },
                    supportingText = { Text(viewModel.importSelectedFileName ?: "${viewModel.importContent.length}") },
                    enabled = !busy,
                    minLines = 6,
                    maxLines = 12,
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogTextFieldColors()
                )
                // Import errors from the view model appear below the content field, in the error
                // colour.
                viewModel.importError?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.submitImport() }, enabled = !busy && !viewModel.isFetchingUrl) {
                // Confirm is blocked while busy or fetching, but Cancel is blocked only during the
                // final import. Outside taps never dismiss the dialog, because of
                // dismissOnClickOutside = false.
                if (viewModel.isImporting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.dismissImportDialog() }, enabled = !viewModel.isImporting, content = cancelButtonContent)
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )

    // 粘贴内容中发现链接：确认后抓取网页
    if (viewModel.showSharedTextUrlConfirm) {
        // Shows the link's domain when the view model has one, else the raw URL, else an empty
        // string.
        AlertDialog(
            onDismissRequest = { viewModel.dismissSharedTextUrlConfirm() },
            title = webLinkLabel,
            text = { Text(viewModel.pendingSharedTextUrlDomain ?: viewModel.pendingSharedTextUrl.orEmpty()) },
            confirmButton = { TextButton(onClick = { viewModel.confirmSharedTextUrlFetch() }) { Text("获取") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissSharedTextUrlConfirm() }, content = cancelButtonContent) }
        )
    }
}
