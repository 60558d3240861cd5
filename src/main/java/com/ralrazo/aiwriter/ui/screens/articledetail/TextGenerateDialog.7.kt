package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle
import kotlin.math.roundToInt

// Inline paragraph context box: shows the text with an optional new-text marker,
// measures it with locked line breaks, and scrolls the start position into view once.
@Composable
private fun ParagraphInlineContextBox(
    text: String,
    showNewMarker: Boolean,
    newTextStart: Int,
    contentStart: Int,
    contentEnd: Int,
    measureWidthPx: Float,
    maxHeight: Dp,
    onTapAtRawOffset: (Int) -> Unit = {}
) {
    val tl = text.length
    // With the marker shown, the view scrolls to where the marker is inserted rather than to
    // contentStart.
    val cs = if (showNewMarker) {
        newTextStart.coerceIn(0, tl)
    } else {
        contentStart.coerceIn(0, tl)
    }
    val appColors = LocalAppColors.current
    val newMarkBgColor = appColors.newParagraphBg
    val newMarkTextColor = appColors.paragraphGreen
    val annotated = buildAnnotatedString {
        if (showNewMarker) {
            // Clamping keeps substring from throwing when newTextStart lies outside the text.
            val idx = newTextStart.coerceIn(0, text.length)
            append(text.substring(0, idx))
            withStyle(
                SpanStyle(
                    color = newMarkTextColor,
                    fontWeight = FontWeight.Medium,
                    background = newMarkBgColor
                )
            ) { append("＋新文本 ") }
            append(text.substring(idx))
        } else {
            append(text)
        }
    }
    val selectionBg = LocalTextSelectionColors.current.backgroundColor
    val selectionRange = if (!showNewMarker) {
        val s = contentStart.coerceIn(0, tl)
        // An end before the start collapses to the start, so an empty or inverted range gives no
        // selection.
        val e = contentEnd.coerceIn(s, tl)
        if (s < e) s until e else null
    } else {
        null
    }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // 默认测量宽度：屏幕宽度减去两侧的详情页与段落水平内边距。
    val screenTextWidthPx = with(density) {
        (LocalConfiguration.current.screenWidthDp.dp -
            (DETAIL_CONTENT_HORIZONTAL_PADDING + PARAGRAPH_TEXT_HORIZONTAL_PADDING) * 2).toPx()
    }
    // A width of zero or less falls back to the screen-derived text width.
    val maxWidthPx = measureWidthPx.takeIf { it > 0f } ?: screenTextWidthPx
    // 锁定行换行后再高亮匹配段。
    val bodyStyle = LocalDetailBodyTextStyle.current
    val textMeasurer = rememberTextMeasurer()
    val lockedText = remember(annotated, bodyStyle, maxWidthPx, textMeasurer) {
        lockLineBreaks(
            textMeasurer,
            annotated,
            bodyStyle,
            maxWidthPx
        )
    }
    // 高亮偏移映射至锁定排版。
    val contentStartMapped = lockedText.mapIndex(cs)
    // The layout is kept in state so the effect below reruns once a layout arrives.
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    val hasScrolledOnceState = remember { mutableStateOf(false) }
    val layout = layoutResultState.value
    LaunchedEffect(layout) {
        val layoutValue = layoutResultState.value ?: return@LaunchedEffect
        // The view scrolls only for the first layout, so later relayouts never pull the view back.
        if (hasScrolledOnceState.value) return@LaunchedEffect
        val len = layoutValue.layoutInput.text.length
        // Empty text must stop here, because coerceIn(0, len - 1) throws when len is 0.
        if (len <= 0) return@LaunchedEffect
        // The flag is set before the suspending scroll, so a relaunch during the scroll does not
        // scroll again.
        hasScrolledOnceState.value = true
        val viewportPx = if (scrollState.viewportSize > 0) {
            scrollState.viewportSize
        } else {
            // 兜底：视口尚未测量时用 maxHeight 的像素值（与 Modifier.heightIn 一致）。
            with(density) { maxHeight.roundToPx() }
        }
        // getBoundingBox needs a character index, so an offset equal to the length is pulled back
        // to the last character.
        val charIndex = contentStartMapped.coerceIn(0, len - 1)
        val box = layoutValue.getBoundingBox(charIndex)
        // 命中段居中：把命中字符包围盒置于滚动容器可视区正中。
        val target = box.top - (viewportPx - box.height) / 2f
        // Characters near the top give a negative target, which is clamped to 0.
        scrollState.scrollTo(target.roundToInt().coerceAtLeast(0))
    }

    val boxModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = maxHeight)
    // 行内参考框：背景 infoCardBg、圆角 8dp。
    val boxInnerModifier = boxModifier
        .background(appColors.infoCardBg, RoundedCornerShape(8.dp))
        .padding(CONTEXT_BOX_PADDING)
    BoxWithConstraints(modifier = boxInnerModifier) {
        ParagraphInlineContextBoxContent(
            density,
            maxWidthPx,
            bodyStyle,
            lockedText,
            scrollState,
            selectionRange,
            selectionBg,
            onTapAtRawOffset,
            layoutResultState
        )
    }
}
