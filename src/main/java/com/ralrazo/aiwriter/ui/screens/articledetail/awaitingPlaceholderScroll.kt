/*
 * Scrolls just enough to bring the awaiting placeholder inside the viewport with slack on both
 * sides, acting once per pending request and launching the animation on the given scope.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 等待占位可见性滚动：用 [awaitingPlaceholderTopY]/[awaitingPlaceholderBottomY]（占位在 Box 内的 y），
 * 加 [boxLayoutY] 得绝对坐标，只滚到让占位矩形进视口（两侧各留 [awaitingSlackPx]）。
 */
internal suspend fun awaitingPlaceholderScroll(
    scrollState: ScrollState,
    awaitingSlackPx: Float,
    scope: CoroutineScope,
    awaitingPlaceholderScrollPending: MutableState<Boolean>,
    boxLayoutY: MutableState<Float>,
    awaitingPlaceholderTopY: MutableState<Float>,
    awaitingPlaceholderBottomY: MutableState<Float>,
) {
    // Returns with the flag still set until layout reports a Box y, viewport and placeholder top,
    // so a later call retries.
    if (!awaitingPlaceholderScrollPending.value ||
        boxLayoutY.value <= 0f ||
        scrollState.viewportSize <= 0 ||
        awaitingPlaceholderTopY.value < 0f
    ) return
    awaitingPlaceholderScrollPending.value = false

    val viewport = scrollState.viewportSize.toFloat()
    val cur = scrollState.value.toFloat()
    val viewportEnd = cur + viewport
    val placeholderTop = boxLayoutY.value + awaitingPlaceholderTopY.value
    val placeholderBottom = boxLayoutY.value + awaitingPlaceholderBottomY.value

    val target: Float? = when {
        // Top edge is checked first: with scroll 500, slack 16 and top 510, the target is 494.
        placeholderTop < cur + awaitingSlackPx -> placeholderTop - awaitingSlackPx
        placeholderBottom > viewportEnd - awaitingSlackPx ->
            placeholderBottom + awaitingSlackPx - viewport
        else -> null
    }

    if (target != null) {
        // Negative targets clamp to 0.
        scope.launch { scrollState.animateScrollTo(maxOf(0f, target).toInt()) }
    }
}
