package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SampleEssayListScreenContent(
    paddingValues: PaddingValues,
    viewModel: SampleEssayViewModel,
    pullThreshold: Float,
    onRefresh: () -> Unit,
    contentOffsetX: State<Dp>,
    refreshIndicatorVisible: MutableState<Boolean>,
    refreshState: PullRefreshState,
    lazyListState: LazyListState,
    haptics: HapticFeedback,
    onItemClick: (Any) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset(x = contentOffsetX.value, y = 0.dp)
            .pointerInput(Unit) {
                // Declared once per pointerInput coroutine, so it lives across gestures and is
                // zeroed at both the start and the end of each drag.
                var dragDistance = 0f
                // deltaY is positive when dragging down, so only a net downward pull beyond
                // pullThreshold pixels triggers a refresh; upward drags push the total negative.
                detectVerticalDragGestures(
                    onDragStart = { dragDistance = 0f },
                    onDragEnd = {
                        if (dragDistance > pullThreshold && !viewModel.isRefreshing()) {
                            // The indicator flag is set before onRefresh so it is already visible
                            // when the refresh starts.
                            refreshIndicatorVisible.value = true
                            onRefresh()
                        }
                        dragDistance = 0f
                    },
                    onVerticalDrag = { _, deltaY ->
                        dragDistance += deltaY
                    }
                )
            }
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        val isLoading = viewModel.isLoading()
        val essays = viewModel.getEssays()

        when {
            // The spinner is shown only when no essays are loaded yet; once essays exist, a reload
            // keeps the list on screen.
            isLoading && essays.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            essays.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pullRefresh(state = refreshState),
                    contentAlignment = Alignment.TopStart
                ) {
                    // pullRefresh reacts to nested scroll, so the empty state sits in a scrollable
                    // column to let a pull reach refreshState.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无范文，点击右上角 + 新增",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    PullRefreshIndicator(
                        refreshing = viewModel.isRefreshing(),
                        state = refreshState,
                        modifier = Modifier.align(Alignment.TopCenter)
                    )
                }
            }

            else -> {
                // Remembered inside this branch, so the flag starts hidden again each time the
                // list reappears after the empty or loading state.
                val scrollbarVisible = remember { mutableStateOf(false) }
                val scrollbarAlpha = animateFloatAsState(
                    targetValue = if (scrollbarVisible.value) 1f else 0f,
                    animationSpec = tween(durationMillis = 300)
                )

                val currentFirstVisible = lazyListState.firstVisibleItemIndex
                val currentOffset = lazyListState.firstVisibleItemScrollOffset
                // Keyed on index and offset, so every scroll step cancels the running effect and
                // restarts the timer; the bar hides 1500 ms after the last movement, then fades
                // out over 300 ms.
                LaunchedEffect(currentFirstVisible, currentOffset) {
                    scrollbarVisible.value = true
                    delay(1500)
                    scrollbarVisible.value = false
                }

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .pullRefresh(state = refreshState),
                        state = lazyListState
                    ) {
                        essayListContent(viewModel, haptics, onItemClick, this)
                    }

                    // Reading layoutInfo here makes this part recompose on each scroll, keeping
                    // the scrollbar in step with the list.
                    val layoutInfo = lazyListState.layoutInfo
                    val visibleItems = layoutInfo.visibleItemsInfo
                    val totalCount = layoutInfo.totalItemsCount

                    // Thin scrollbar along the right edge, faded in while the list scrolls
                    if (visibleItems.isNotEmpty() && totalCount > 0) {
                        // Drawn even at alpha 0, so it only becomes visible through
                        // scrollbarAlpha.
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(3.dp)
                                .alpha(scrollbarAlpha.value)
                        ) {
                            drawScrollIndicator(visibleItems, lazyListState, totalCount, this)
                        }
                    }
                }
            }
        }

        PullRefreshIndicator(
            refreshing = viewModel.isRefreshing(),
            state = refreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
