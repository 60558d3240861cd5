/*
 * Holds line-locked text with its offset map; mapIndex clamps out-of-range offsets to the first or
 * last entry.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.text.AnnotatedString

/**
 * 强制换行后的文本及索引映射：原文偏移 -> 显示文本偏移。
 */
class DetailLineLockedText(
    val text: AnnotatedString,
    private val indexMap: IntArray
) {
    fun mapIndex(original: Int): Int = indexMap[original.coerceIn(0, indexMap.lastIndex)]
}
