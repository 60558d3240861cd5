/*
 * Scrolls to a diagnose-advice sentence once layout has reported its bounds, handling each request
 * id once through locateScrolledRequest and closing the find bar first. The target puts the
 * sentence top 42% down the viewport. The first locate always animates; later ones skip if the
 * sentence is already visible, animate over short distances, or snap otherwise.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlin.math.abs

internal suspend fun scrollToLocateSentence(
    locate: DiagnoseAdviceLocate?,
    locateSentenceBounds: Pair<Float, Float>?,
    findController: ArticleFindController,
    scrollState: ScrollState,
    locateScrolledRequest: MutableState<Long>,
    showFindBar: MutableState<Boolean>,
    boxLayoutY: MutableState<Float>,
) {
    if (locate == null) return
    if (locate.requestId == locateScrolledRequest.value) return
    val bounds = locateSentenceBounds ?: return
    // A non-negative previous request id means an earlier locate already scrolled the view.
    val isJump = locateScrolledRequest.value >= 0L
    // Recording the id before suspending makes a rerun for the same request return at the early
    // check.
    locateScrolledRequest.value = locate.requestId
    showFindBar.value = false
    findController.clear()
    val viewportHeight = scrollState.viewportSize
    val previewCenterY = if (viewportHeight > 0) {
        viewportHeight * 0.42f
    } else {
        0f
    }
    // Example: boxLayoutY 100, sentence top 900, viewport 1000 gives center 420 and target 580;
    // targets above zero clamp to the top.
    val target =
        maxOf(
            0,
            (boxLayoutY.value + bounds.first - previewCenterY).toInt(),
        )
    if (isJump && viewportHeight > 0) {
        val sentenceTopInViewport = boxLayoutY.value + bounds.first - scrollState.value
        val sentenceBottomInViewport = boxLayoutY.value + bounds.second - scrollState.value
        val viewportHeightFloat = viewportHeight.toFloat()
        val topPadding = viewportHeightFloat * 0.3f
        // Visible here means the top sits at least 30% down the viewport and the bottom is not cut
        // off.
        val sentenceAlreadyVisible =
            sentenceTopInViewport >= topPadding &&
                sentenceBottomInViewport <= viewportHeightFloat
        if (sentenceAlreadyVisible) return
        // Animate only short distances; far targets jump directly.
        val nearbyTarget =
            abs(target - scrollState.value).toFloat() <=
                viewportHeightFloat * 0.6f
        if (nearbyTarget) {
            scrollState.animateScrollTo(target)
        } else {
            scrollState.scrollTo(target)
        }
    } else {
        scrollState.animateScrollTo(target)
    }
}
