/*
 * Builds and shows a single line of up to three reference titles after the prefix "文风参照: ", fitted
 * to the real available width. The composable reads the maximum width from BoxWithConstraints and
 * memoizes the string from buildReferenceTitlesText. That builder measures candidate strings with
 * TextMeasurer, caching widths. It tries the full text first, then for each title count from most
 * to fewest tries whole titles, then binary-searches a per-title character limit.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/** 参考小说最多展示部数；超过直接丢弃不占位。 */
private const val MAX_REFERENCE_COUNT = 3
private const val REFERENCE_ELLIPSIS = "…"

/**
 * 参考小说一行：用 BoxWithConstraints 取得真实可用宽度，TextMeasurer 实测渲染宽度，
 * 逐级缩短每部标题直到全部装入，兜底再加末尾 TextOverflow.Ellipsis 尾截断。
 *
 * [withBrackets] 为 true：渲染为「文风参照: 《A》《B》《C…》」；
 * 为 false：渲染为「文风参照: ABC」无括号无分隔符。
 */
@Composable
fun ReferenceTitlesLine(
    titles: List<String>,
    withBrackets: Boolean,
    modifier: Modifier = Modifier,
) {
    val style = MaterialTheme.typography.bodySmall
    val textMeasurer = rememberTextMeasurer()

    BoxWithConstraints(modifier = modifier) {
        val availablePx = constraints.maxWidth
        // Keys include width and style, so the string is rebuilt on resize or theme change and
        // reused otherwise.
        val rendered = remember(titles, withBrackets, availablePx, style, textMeasurer) {
            buildReferenceTitlesText(titles, withBrackets, availablePx, style, textMeasurer)
        }
        Text(
            text = rendered,
            style = style,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun buildReferenceTitlesText(
    titles: List<String>,
    withBrackets: Boolean,
    availablePx: Int,
    style: androidx.compose.ui.text.TextStyle,
    textMeasurer: TextMeasurer,
): String {
    // This path skips measuring; an empty list yields only the prefix, which also keeps maxOf
    // below from throwing on an empty list.
    if (!withBrackets || titles.isEmpty()) {
        // 不带括号、不分隔，拼接前 MAX_REFERENCE_COUNT 部。
        return "文风参照: ${titles.take(MAX_REFERENCE_COUNT).joinToString("")}"
    }
    // A measured width must stay at least one pixel below the constraint to count as fitting.
    val maxPx = availablePx - 1 // 预留 1px

    val source = titles.take(MAX_REFERENCE_COUNT)
    val maxRawLen = source.maxOf { it.length }
    // 文本渲染宽度缓存：相同文本不重复 measure。
    val widthCache = HashMap<String, Int>()
    // Identical strings are measured once, since render(i, Int.MAX_VALUE) is checked and then
    // rebuilt for return.
    fun widthOf(text: String): Int = widthCache.getOrPut(text) {
        textMeasurer.measure(AnnotatedString(text), style).size.width
    }

    // 渲染前 i 部标题：raw <= limit 整部保留；否则保留前 limit 字 + 省略号。
    fun render(i: Int, limit: Int): String = buildString {
        append("文风参照: ")
        source.take(i).forEach { title ->
            if (title.length <= limit) {
                append("《").append(title).append("》")
            } else {
                append("《").append(title.take(limit)).append(REFERENCE_ELLIPSIS).append("》")
            }
        }
    }

    val fullText = render(source.size, Int.MAX_VALUE)
    if (widthOf(fullText) <= maxPx) return fullText

    for (i in source.size downTo 1) {
        // raw 全保留：只丢尾部标题即可装下
        if (widthOf(render(i, Int.MAX_VALUE)) <= maxPx) return render(i, Int.MAX_VALUE)
        // 二分查找保留字数：每部保留 min(原长, limit) 字，拼接后尽可能长且能装下
        var lo = 1
        var hi = maxRawLen
        var bestLimit = 0
        while (lo <= hi) {
            // Search over limit 1..maxRawLen, assuming width grows with limit; with maxRawLen 10
            // where limits up to 6 fit, it tries 5, 8, 6 and 7 and ends with bestLimit 6.
            val li = (lo + hi) / 2
            if (widthOf(render(i, li)) <= maxPx) {
                bestLimit = li
                lo = li + 1
            } else {
                hi = li - 1
            }
        }
        // bestLimit 0 means one character plus ellipsis per title still overflows, so the loop
        // retries with one fewer title.
        if (bestLimit > 0) return render(i, bestLimit)
    }
    // 任何 1 部标题都放不下 → maxLines=1 + Ellipsis 兜底尾截断
    return fullText
}
