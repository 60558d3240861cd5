/*
 * Holds find-in-article state as Compose state, so reading query, matches or currentIndex in
 * composition recomposes on change. Matches come from computeFindMatches over the paragraph texts
 * supplied through updateParagraphs and the current query. Navigation wraps around in both
 * directions, and setQuery always restarts at the first match.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局查找：在段落文本中计算匹配，持有查询词、匹配列表与当前索引。导航只改
 * [currentIndex]，当前命中段落号由 [currentParagraphIndex] 派生。
 */
class ArticleFindController {
    private var queryText by mutableStateOf("")
    val query: String get() = queryText
    var matches by mutableStateOf<List<FindMatch>>(emptyList())
        private set
    var currentIndex by mutableStateOf(-1)
        private set

    /**
     * A plain field, not Compose state, since only recompute reads it.
     */
    private var paragraphs: List<String> = emptyList()

    val hasQuery: Boolean get() = query.isNotBlank()
    val totalMatches: Int get() = matches.size
    /** 当前命中所在段落号；无命中时 -1。 */
    val currentParagraphIndex: Int get() = matches.getOrNull(currentIndex)?.paragraphIndex ?: -1

    fun updateParagraphs(texts: List<String>) {
        // List equality compares contents, so passing an equal list skips the search.
        if (texts == paragraphs) return
        paragraphs = texts
        recompute()
    }

    fun setQuery(value: String) {
        if (value == queryText) return
        queryText = value
        recompute()
        // 查询变化后从第一处命中开始（无命中时为 -1）
        currentIndex = if (matches.isNotEmpty()) 0 else -1
    }

    /** 下一处命中（循环）。返回当前命中段落号，无命中返回 null。 */
    fun next(): Int? {
        if (matches.isEmpty()) return null
        // With 3 matches, index 2 wraps to 0; index -1 moves to 0.
        currentIndex = (currentIndex + 1) % matches.size
        return matches[currentIndex].paragraphIndex
    }

    /** 上一处命中（循环）。返回当前命中段落号，无命中返回 null。 */
    fun previous(): Int? {
        if (matches.isEmpty()) return null
        // Index 0 or -1 goes to the last match, for 3 matches index 2.
        currentIndex = (if (currentIndex <= 0) matches.size else currentIndex) - 1
        return matches[currentIndex].paragraphIndex
    }

    /**
     * Paragraphs are kept, so a later setQuery searches them without another updateParagraphs
     * call.
     */
    fun clear() {
        queryText = ""
        matches = emptyList()
        currentIndex = -1
    }

    private fun recompute() {
        matches = computeFindMatches(paragraphs, query)
        if (matches.isEmpty()) {
            currentIndex = -1
        } else if (currentIndex !in matches.indices) {
            currentIndex = 0
        }
    }
}
