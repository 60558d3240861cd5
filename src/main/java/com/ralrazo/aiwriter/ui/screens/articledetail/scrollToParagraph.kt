package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * 新内容滚动：定位新/改写内容。
 *
 * 有老文本且老段落顶与新段落底能同时放进视口时，让老段落顶距顶 margin；
 * 否则新段落整体放得下时让新段落底距底 fullGap；再不行就把新段落顶放到距顶 margin。<br>
 * 无老文本：直接把新段落顶放到距顶 margin。<br>
 *
 * newParagraphY/Bottom/oldParagraphY 均为 Box 内 y，前加 boxLayoutY 得绝对坐标。
 */
internal suspend fun scrollToParagraph(
    scrollState: ScrollState,
    viewModel: ArticleDetailViewModel,
    hintDensity: Density,
    boxLayoutY: MutableState<Float>,
    newParagraphY: MutableState<Float>,
    newParagraphBottomY: MutableState<Float>,
    oldParagraphY: MutableState<Float>,
) {
    // Returns before layout with no retry flag of its own.
    if (scrollState.viewportSize <= 0) return

    // pendingOpType==2 时不按老文本定位
    val hasOld = viewModel.pendingOpType != 2 && viewModel.pendingOldContent.isNotBlank()
    val viewport = scrollState.viewportSize.toFloat()

    val paraY = boxLayoutY.value + newParagraphY.value          // 新段落绝对 top
    val paraBot = boxLayoutY.value + newParagraphBottomY.value  // 新段落绝对 bottom
    // A negative oldParagraphY means unmeasured, so the code falls back to the new-paragraph rules
    // even when old text exists.
    val oldAbsY: Float? = if (hasOld && oldParagraphY.value >= 0f)
        boxLayoutY.value + oldParagraphY.value else null

    val fullGap = with(hintDensity) { 12.dp.toPx() }    // 新段落底部距视口底留白 12dp
    // Raw pixels, not scaled by density like fullGap.
    val margin = 100f                                   // 距顶留白 px

    // Example: viewport 1000, old top 2000, new bottom 2800. 800 + 100 ≤ 1000, so the target is
    // 1900. With new bottom 3000 and top 2500 at 2x density, the target is 3000 + 24 − 1000 =
    // 2024.
    val target: Float = when {
        // 无老文本：新段落顶距顶 margin
        !hasOld -> paraY - margin
        // [老顶→新底]整块放得下 → 老段落顶距顶 margin
        oldAbsY != null && (paraBot - oldAbsY + margin) <= viewport -> oldAbsY - margin
        // 新段落整体放得下 → 新段落底距底 fullGap
        (paraBot - paraY + fullGap) <= viewport -> paraBot + fullGap - viewport
        // 都放不下 → 新段落顶
        else -> paraY - margin
    }
    // Clamped at 0. This suspends until the animation ends.
    scrollState.animateScrollTo(maxOf(0f, target).toInt())
}
