/*
 * Measures source once at the given width, then inserts a real '\n' before every visual line that
 * begins at a soft wrap, fixing the break positions in the text itself. The offset map built along
 * the way shifts span and paragraph style ranges and is returned with the text.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

/**
 * 基于系统字体的自然换行先计算一次，再把每条视觉行的软换行替换成真实换行。
 */
fun TextMeasurer.lockLineBreaks(
    source: AnnotatedString,
    baseStyle: TextStyle,
    detailWidthPx: Float
): DetailLineLockedText {
    val originalText = source.text
    val maxWidthPx = detailWidthPx.toInt()
    // Empty text or a width under one pixel skips measuring and returns the source with an
    // identity map, where i maps to i.
    if (originalText.isEmpty() || maxWidthPx <= 0) {
        val map = IntArray(originalText.length + 1) { it }
        return DetailLineLockedText(source, map)
    }

    val measured = measure(
        text = source,
        style = baseStyle,
        maxLines = Int.MAX_VALUE,
        constraints = Constraints(maxWidth = maxWidthPx)
    )
    val forcedInsertIndices = HashSet<Int>(measured.lineCount)
    for (line in 1 until measured.lineCount) {
        val lineStart = measured.getLineStart(line)
        // The first line needs nothing, and a line that starts after a '\n' already has a hard
        // break, so only soft-wrap starts get a '\n' inserted.
        if (lineStart in 1 until originalText.length && originalText[lineStart - 1] != '\n') {
            forcedInsertIndices.add(lineStart)
        }
    }

    val out = StringBuilder(originalText.length + forcedInsertIndices.size)
    // Example: "abcdef" wrapped after "abc" becomes "abc\ndef" with indexMap [0,1,2,4,5,6,7]. A
    // span covering offsets 0 until 3 keeps end indexMap[2] + 1 = 3.
    val indexMap = IntArray(originalText.length + 1)
    for (i in originalText.indices) {
        if (forcedInsertIndices.contains(i)) out.append('\n')
        indexMap[i] = out.length
        out.append(originalText[i])
    }
    indexMap[originalText.length] = out.length

    // 区间终点按最后一个字符映射后再 +1，避免落在插入的换行之后
    val newSpans = source.spanStyles.map { span ->
        AnnotatedString.Range(
            item = span.item,
            start = indexMap[span.start],
            end = indexMap[(span.end - 1).coerceAtLeast(0)] + 1
        )
    }
    val newParagraphs = source.paragraphStyles.map { para ->
        AnnotatedString.Range(
            item = para.item,
            start = indexMap[para.start],
            end = indexMap[(para.end - 1).coerceAtLeast(0)] + 1
        )
    }

    return DetailLineLockedText(
        text = AnnotatedString(out.toString(), newSpans, newParagraphs),
        indexMap = indexMap
    )
}
