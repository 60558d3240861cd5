/*
 * Shows the generated articles for one profile, optionally narrowed to one essay, and takes all of
 * its data and dialog state from GeneratedArticleViewModel. The effects at the top connect outside
 * signals to the view model: the profile and essay keys choose which init call runs, repository
 * ticks and a tapped notification article trigger cache reloads or marking, and scroll-to-top
 * requests are consumed both on resume and when their trigger changes. The body shows one of three
 * states: a first-load spinner, an empty placeholder that supports pull-to-refresh, or a keyed
 * lazy list with a hand-drawn fading scrollbar. All three sit in a box that can be dragged right
 * to go back. The delete and rename dialogs sit outside the Scaffold and appear when view-model
 * flags are set.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.RenameArticleDialog
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun GeneratedArticleListScreen(
    profileId: String,
    essayId: String? = null,
    viewModel: GeneratedArticleViewModel,
    onBack: () -> Unit,
    onArticleClick: (articleId: String) -> Unit
) {
    val context = LocalContext.current
    // Remembered above the content branches, so the spinner, empty and list states share one
    // scroll state, which the scroll effects, the LazyColumn and the scrollbar canvas all read.
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current

    // 滚动时清除聚焦状态
    LaunchedEffect(listState.isScrollInProgress) {
        // The effect restarts each time isScrollInProgress flips, but it acts only when the flag
        // turns true. So any focused item loses focus as soon as a scroll begins, and the end of a
        // scroll does nothing.
        if (listState.isScrollInProgress && viewModel.focusedId != null) {
            viewModel.clearFocusedId()
        }
    }

    // 初始化
    LaunchedEffect(profileId, essayId) {
        // A non-null essayId selects the essay-scoped initialisation. The effect reruns whenever
        // either key changes, so moving to another profile or essay re-initialises the same view
        // model.
        if (essayId != null) {
            viewModel.initByEssayId(profileId, essayId)
        } else {
            viewModel.init(profileId)
        }
    }
    // 后台任务完成时，刷新列表
    val taskTick = AppRepository.taskCompletionTick
    // Keyed on the tick value, so every change reruns the effect. A tick of zero or less is
    // ignored. Unlike the deletion tick below, this tick is not consumed here.
    LaunchedEffect(taskTick) {
        if (taskTick > 0) {
            viewModel.reloadFromCache()
        }
    }
    // 处理从通知点击文章时的 touchedArticleId
    val touchedArticleId by NotificationHelper.touchedArticleId.collectAsState()
    // A null id does nothing. Otherwise the article is marked in the view model first and only
    // then handed back through consumeTouchedArticleId.
    LaunchedEffect(touchedArticleId) {
        touchedArticleId?.let { articleId ->
            viewModel.markArticleAsTouched(articleId)
            NotificationHelper.consumeTouchedArticleId()
        }
    }
    // 删除生成记录时，重新加载文章列表
    val deletionTick = AppRepository.generationDeletionTick
    // The list reloads from cache before the tick is consumed. A tick of zero or less is skipped.
    LaunchedEffect(deletionTick) {
        if (deletionTick > 0) {
            viewModel.reloadFromCache()
            AppRepository.consumeGenerationDeletionTick()
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // 页面恢复时检查是否需要滚动到顶部
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle runs this block each time the screen reaches RESUMED and cancels it
        // when the screen drops below that state, so the collection only runs while resumed. The
        // immediate check covers a request already pending at resume; the snapshotFlow then
        // catches later trigger changes. Both paths scroll only when consumeScrollToTop returns
        // true.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Try immediately in case the list is already composed.
            if (viewModel.consumeScrollToTop()) {
                listState.scrollToItem(0)
            }
            // snapshotFlow re-reads the Compose state scrollToTopTrigger whenever it changes.
            // distinctUntilChanged drops repeats of the same value.
            snapshotFlow { viewModel.scrollToTopTrigger }
                .distinctUntilChanged()
                .collect {
                    if (viewModel.consumeScrollToTop()) {
                        listState.scrollToItem(0)
                    }
                }
        }
    }

    // 滑动返回手势
    val density = LocalDensity.current
    // Horizontal drag distance in pixels. The drag handler below keeps it at zero or more.
    var dragOffset by remember { mutableStateOf(0f) }
    // Drag distance needed to go back. For example, at a density of 2.0 this is 240px.
    val dismissThreshPx = with(density) { 120.dp.toPx() }

    // Used below as the horizontal offset of the content. While dragging, the offset is non-zero
    // and the duration is 0, so the content follows the finger exactly. When the offset is reset
    // to 0, it slides back over 200ms.
    val animatedY by animateDpAsState(
        targetValue = with(density) { dragOffset.toDp() },
        animationSpec = tween(durationMillis = if (dragOffset == 0f) 200 else 0)
    )

    // 下拉刷新状态
    val pullRefreshState = rememberPullRefreshState(
        refreshing = viewModel.isRefreshing,
        onRefresh = { viewModel.pullToRefresh() }
    )

    // 滚动到顶部触发
    LaunchedEffect(viewModel.scrollToTopTrigger) {
        // A second scroll-to-top path keyed on scrollToTopTrigger. It is not tied to the lifecycle
        // and scrolls with animation, while the resume path above jumps straight to the top.
        if (viewModel.consumeScrollToTop()) {
            listState.animateScrollToItem(0)
        }
    }

    // 监听错误消息，显示Toast并清除
    LaunchedEffect(viewModel.errorMessage) {
        // Each error message is shown once as a toast and then cleared in the view model. A null
        // message does nothing.
        viewModel.errorMessage?.let { message ->
            ToastHelper.show(context, message)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            Surface(
                color = LocalAppColors.current.topBarBg
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(start = 12.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.size(width = 32.dp, height = 48.dp)
                        ) {
                            GeneratedArticleListScreenSingletons.chevronBackIconLambda()
                        }

                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 4.dp)
                        ) {
                            Text(
                                text = "生成文章列表",
                                fontWeight = FontWeight(600),
                                style = MaterialTheme.typography.titleMedium
                            )
                            // The subtitle is the profile name alone, or the profile name followed
                            // by the essay name in 《》 when essayName is not blank.
                            Text(
                                text = if (viewModel.essayName.isNotBlank()) {
                                    "${viewModel.profileName} - 《${viewModel.essayName}》"
                                } else {
                                    viewModel.profileName
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    HorizontalDivider(thickness = 1.dp, color = LocalAppColors.current.topBarDivider)
                }
            }
        }
    ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(x = animatedY)
                    .pointerInput(Unit) {
                        // Each drag step adds to dragOffset and clamps it at 0, so a leftward drag
                        // cannot move the content left. On release, a distance past the threshold
                        // calls onBack. In every case the offset then returns to 0, which animates
                        // the content back. For example, with a 240px threshold, releasing at
                        // 300px goes back and releasing at 200px springs back. Because the offset
                        // is applied before the padding, the padding moves with the content.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                if (dragOffset > dismissThreshPx) {
                                    onBack()
                                }
                                dragOffset = 0f
                            },
                            onDragCancel = {
                                dragOffset = 0f
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                dragOffset = (dragOffset + dragAmount).coerceAtLeast(0f)
                            }
                        )
                    }
                    .padding(paddingValues)
            ) {
            // 首次加载中
            if (viewModel.isLoading && viewModel.articles.isEmpty()) {
                // The spinner shows only while loading with no articles yet. A reload that already
                // has articles keeps the list on screen.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // 空状态
            else if (viewModel.articles.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pullRefresh(pullRefreshState)
                ) {
                    // pullRefresh reacts to nested scroll events, so the placeholder column is
                    // made vertically scrollable to let a downward drag reach it even with no
                    // list.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "暂无生成文章",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // 正常显示（使用自定义滚动轴）
            else {
                // 滚动轴显示状态
                var showScrollbar by remember { mutableStateOf(false) }
                // 透明度动画：显示时从0到1，隐藏时从1到0
                val scrollbarAlpha by animateFloatAsState(
                    targetValue = if (showScrollbar) 1f else 0f,
                    animationSpec = tween(durationMillis = 300)
                )
                
                // 滚动位置变化时显示滚动轴，停止后隐藏
                LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
                    // Each change of index or offset cancels the pending delay and restarts it.
                    // The scrollbar therefore stays visible while scrolling, hides 300ms after the
                    // last movement, and then fades out over another 300ms through scrollbarAlpha.
                    showScrollbar = true
                    delay(300)
                    showScrollbar = false
                }
                
                Box(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .pullRefresh(pullRefreshState),
                        state = listState
                    ) {
                        val articles = viewModel.articles
                        // Items are keyed by article id, so item state follows its article when
                        // the list changes. GeneratedArticleItemContent returns a function that is
                        // invoked with this item scope and the index.
                        items(
                            count = articles.size,
                            key = { articles[it].id }
                        ) { index ->
                            GeneratedArticleItemContent(
                                items = articles,
                                viewModel = viewModel,
                                hapticFeedback = haptic,
                                onArticleClick = onArticleClick,
                                profileId = profileId
                            ).invoke(this, index)
                        }
                    }

                    // 自定义滚动轴
                    val layoutInfo = listState.layoutInfo
                    val visibleItems = layoutInfo.visibleItemsInfo
                    // The scrollbar is drawn only when at least one item is laid out.
                    if (visibleItems.isNotEmpty() && layoutInfo.totalItemsCount > 0) {
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(3.dp)
                                .alpha(scrollbarAlpha)
                        ) {
                            val viewportHeight = size.height
                            if (viewportHeight > 0) {
                                val firstVisible = visibleItems.first()
                                val lastVisible = visibleItems.last()
                                val visibleCount = visibleItems.size

                                // Offsets are measured from the start of the viewport, so the
                                // first visible item's offset can be negative when it is partly
                                // scrolled off.
                                val visibleStart = firstVisible.offset
                                val visibleEnd = lastVisible.offset + lastVisible.size
                                // Average item height is the span from the first visible item's
                                // top to the last one's bottom, divided by visibleCount.
                                // Example: 10 items spanning 1100px give 110px. With a
                                // single visible item the viewport height stands in, so each item
                                // counts as one screen.
                                val avgItemHeight = if (visibleCount > 1) {
                                    ((visibleEnd - visibleStart).toFloat() / visibleCount).coerceAtLeast(1f)
                                } else {
                                    viewportHeight
                                }

                                // Heights are estimated from the average. With 50 items at 110px,
                                // the total is 5500px. With the first visible index 20 and a
                                // scroll offset of 30px, scrolled is 20*110+30 = 2230px.
                                val totalHeight = layoutInfo.totalItemsCount * avgItemHeight
                                val scrolled = firstVisible.index * avgItemHeight +
                                    listState.firstVisibleItemScrollOffset

                                // The thumb takes the viewport's share of the total height, with a
                                // minimum of 32px. With a viewport of 1100px, that is
                                // 1100/5500*1100 = 220px.
                                val indicatorHeight =
                                    (viewportHeight / totalHeight * viewportHeight).coerceAtLeast(32f)
                                // Progress through the scrollable range, with the divisor kept at
                                // 1 or more for lists no taller than the viewport. From the
                                // example above, 2230/(5500-1100) gives about 0.507, and the
                                // result is clamped to 0..1.
                                val scrollFraction =
                                    (scrolled / (totalHeight - viewportHeight).coerceAtLeast(1f))
                                        .coerceIn(0f, 1f)
                                // Maps the fraction onto the track left over after the thumb. In
                                // the example, 0.507*(1100-220) puts the thumb at about 446px.
                                val indicatorY = scrollFraction * (viewportHeight - indicatorHeight)

                                // Fills the 3dp canvas width in semi-transparent gray. The
                                // canvas-level alpha from scrollbarAlpha handles the fade.
                                drawRoundRect(
                                    color = Color.Gray.copy(alpha = 0.4f),
                                    topLeft = Offset(0f, indicatorY),
                                    size = Size(size.width, indicatorHeight),
                                    cornerRadius = CornerRadius(2f, 2f)
                                )
                            }
                        }
                    }
                }
            }

            // 下拉刷新指示器
            PullRefreshIndicator(
                refreshing = viewModel.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
            }
        }

    // 删除确认对话框
    if (viewModel.showDeleteDialog && viewModel.articleToDeleteId != null) {
        // Shown only when the flag is set and a target id exists. The message asks to delete all
        // versions when the version count is above 1, and the single title otherwise. Both buttons
        // are disabled while isDeleting is true.
        AlertDialog(
                onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmDelete() },
                    enabled = !viewModel.isDeleting
                ) {
                    // During deletion a small spinner appears before the label inside the confirm
                    // button.
                    if (viewModel.isDeleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                        onClick = { viewModel.dismissDeleteDialog() },
                    enabled = !viewModel.isDeleting
                ) {
                    Text("取消")
                }
            },
            title = { GeneratedArticleListScreenSingletons.confirmDeleteTextLambda() },
            text = {
                val title = viewModel.articleToDeleteTitle
                val versionCount = viewModel.articleToDeleteVersionCount
                Text(
                    text = if (versionCount > 1) {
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
        // The input text, loading flag and every action go through the view model, so this dialog
        // keeps no state of its own.
        RenameArticleDialog(
            titleInput = viewModel.renameTitleInput,
            isLoading = viewModel.isRenaming,
            onTitleChange = { viewModel.updateRenameTitleInput(it) },
            onConfirm = { viewModel.confirmRename() },
            onDismiss = { viewModel.dismissRenameDialog() }
        )
    }
}
