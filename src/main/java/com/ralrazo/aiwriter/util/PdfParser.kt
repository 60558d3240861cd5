/*
 * Extracts a title and body text from a PDF opened through a content Uri, and rebuilds the
 * paragraphs that PDFBox text extraction splits into visual lines. parse initializes PDFBox once
 * and runs a ParagraphAwareStripper, which records, for each output row, its leftmost X, font
 * size, font identity set and Y, and marks rows near the top or bottom of each page. After
 * getText, finalizePages must be called so that the last page's rows are also checked.
 * mergeLinesIntoParagraphs then walks the raw lines, matched to those rows by order, and drops
 * edge rows that read as page numbers. For each pair of neighbouring lines it decides whether to
 * join them or to insert a blank-line break, and the first merged line becomes the title.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import kotlin.math.abs

object PdfParser {

    /**
     * Read without a lock on the fast path, while ensureInit re-checks it inside
     * synchronized(this), so PDFBoxResourceLoader.init runs at most once even when parse is called
     * from several threads.
     */
    @Volatile
    private var initialized = false

    private fun ensureInit(context: Context) {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    // The process-wide loader is given the application context, so it does not
                    // hold on to a shorter-lived caller context.
                    PDFBoxResourceLoader.init(context.applicationContext)
                    initialized = true
                }
            }
        }
    }

    /**
     * 解析 PDF，返回（首行标题，正文）。
     *
     * 1) [ParagraphAwareStripper] 在 [PDFTextStripper.writeString] 中按视觉行收集 [TextPosition] 的三个维度：
     *      - xDirAdj：行内最小横坐标（点），用于判断行首缩进；
     *      - fontSizeInPt：平均字号（点）；
     *      - font + fontWeight：字体身份和粗细。
     * 2) 同一输出文本行内的片段视为同一行：横坐标取最小、字号取最大、字体集合求并。
     *    之后按缩进、行长、句尾标点、字号/字体变化决定相邻行是合并还是换段。
     * 3) 页眉/页脚判断：只用 [TextPosition.yDirAdj] 坐标——
     *    维护 pageMinY / pageMaxY，某行的 Y 落在页面高度底部 10% 或顶部 10% 内记为候选。
     *    若该候选行内容命中页码文本规则（纯数字、罗马数字、含 "page"/"p." 标记等），
     *    直接跳过，不参与段落合并、标点判定等后续逻辑。
     */
    fun parse(context: Context, uri: Uri, maxContentLength: Int = 5000): Pair<String, String> {
        ensureInit(context)

        // When the resolver yields no stream, the result is an empty title and body; exceptions
        // from opening or loading the PDF still propagate.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return Pair("", "")

        return inputStream.use { stream ->
            PDDocument.load(stream).use { document ->
                val stripper = ParagraphAwareStripper()
                val raw = stripper.getText(document)
                // The stripper closes a page only when the next page starts, so without this call
                // the last page's rows would never be tested for edge position.
                stripper.finalizePages()
                val content = mergeLinesIntoParagraphs(
                    raw,
                    stripper.linePositions,
                    stripper.lineFontSizes,
                    stripper.lineFontKeys,
                    stripper.pageEdgeCandidateIndices,
                )
                // The title is the first merged line, trimmed and capped at 200 chars, so it also
                // appears at the start of the body, which is cut to maxContentLength only after
                // merging.
                val firstLine = content.lines().firstOrNull()?.trim()?.take(200) ?: ""
                Pair(firstLine, content.take(maxContentLength))
            }
        }
    }

    /**
     * 基于行首 X 坐标（[linePositions]）、行平均字号（[lineFontSizes]）、
     * 字体身份集合（[lineFontKeys]）以及页码行索引集合（[pageEdgeCandidateIndices]，
     * 由坐标判定得出）重组段落换行。
     */
    private fun mergeLinesIntoParagraphs(
        raw: String,
        linePositions: List<Float>,
        lineFontSizes: List<Float>,
        lineFontKeys: List<Set<Long>>,
        pageEdgeCandidateIndices: Set<Int>,
    ): String {
        val lines = raw.split("\n")
        // With one line or none there is no neighbour to compare, so the text is returned trimmed.
        if (lines.size <= 1) return raw.trim()

        /** 第 i 行「原始行」对应的坐标索引 posIdx，null=空行或无坐标 */
        val posIdxByLine = alignPositionIndices(lines, linePositions.size)

        /** 页面左边距参考 —— 取所有有效行 X 的中位数，用于整体判断缩进 */
        val medianX =
            if (linePositions.size >= 3) {
                // Upper median over the whole document, not per page: sorted X values [10, 12, 30,
                // 50] give s[2] = 30. Fewer than 3 rows gives null, which turns off every
                // coordinate indentation test.
                val s = linePositions.sorted()
                s[s.size / 2]
            } else {
                null
            }

        val medianFontSize =
            if (lineFontSizes.size >= 3) {
                val s = lineFontSizes.sorted()
                s[s.size / 2]
            } else {
                null
            }

        /** 页面平均行长度 —— 用非空行的平均长度做对比基准 */
        val medianLineLength =
            lines.filter { it.isNotBlank() }
                .let { nonBlank ->
                    if (nonBlank.isNotEmpty()) nonBlank.map { it.trim().length }.average() else 0.0
                }

        val result = StringBuilder()
        // lastWasBreak feeds the heading test for the next line; lastRawContentIdx stays null
        // after a line that has no row, which suppresses fontChanged.
        var lastWasBreak = false // 最近一次输出是否为段落分隔
        var lastRawContentIdx: Int? = null // 上一行有效内容对应的坐标索引

        for (lineIdx in lines.indices) {
            val current = lines[lineIdx]
            val trimmed = current.trim()

            // —— 空行：段落分隔 ——
            if (trimmed.isEmpty()) {
                // Runs of blank lines collapse into one separator, because appendParagraphBreak
                // checks the builder's tail.
                appendParagraphBreak(result)
                lastWasBreak = true
                continue
            }

            val posIdx = posIdxByLine[lineIdx]

            // —— 判断页码：只有字符串模式命中，且位置在页面边缘才剔除 ——
            if (posIdx != null && posIdx in pageEdgeCandidateIndices && isPageNumberText(trimmed)) {
                continue
            }

            // 1) 字号/字体变化：与上一有效行字号差大或字体无重叠 → 换段
            val fontChanged =
                posIdx != null &&
                    lastRawContentIdx != null &&
                    (
                        abs(lineFontSizes[posIdx] - lineFontSizes[lastRawContentIdx]) > 0.5f ||
                            lineFontKeys[posIdx].intersect(lineFontKeys[lastRawContentIdx]).isEmpty()
                        )

            // Breaks before the current line when its size differs from the previous content line
            // by more than 0.5 pt or their font key sets share nothing, e.g. a 14 pt heading
            // followed by 10.5 pt body text.
            if (result.isNotEmpty() && fontChanged) {
                appendParagraphBreak(result)
                lastWasBreak = true
            }
            result.append(trimmed)

            if (lineIdx >= lines.size - 1) break // 最后一行无需看下一行

            // Blank lines and page-number rows are skipped here with the same test as the main
            // loop, so a sentence split across pages by a page number can still be joined.
            val nextEffectiveIdx = findNextValidLineIndex(lines, posIdxByLine, pageEdgeCandidateIndices, lineIdx + 1)
            if (nextEffectiveIdx < 0) break // 余下全是空行或页码，结束循环

            val next = lines[nextEffectiveIdx]
            val nextTrimmed = next.trim()
            if (nextTrimmed.isEmpty()) {
                appendParagraphBreak(result)
                lastRawContentIdx = posIdx
                continue
            }

            // 文本层面的缩进：下一行以空白开头
            val isIndentedStyle = next.startsWith("  ") || next.startsWith("\t") || next.startsWith("　")

            // —— PDF 字形坐标缩进判定 ——
            val currentPosIdx = posIdxByLine[lineIdx]

            // 2) 缩进格式：下一行 X 比页面中位数偏右 ≥ 阈值
            val nextPosIdx = posIdxByLine[nextEffectiveIdx]
            // For example, with a median X of 72 pt and a next row starting at 90 pt, the offset
            // is 18 ≥ 15, so the next line counts as indented.
            val isIndentedPosition =
                nextPosIdx != null &&
                    medianX != null &&
                    (linePositions[nextPosIdx] - medianX) >= INDENT_THRESHOLD_PT

            val indentedNextLine = isIndentedStyle || isIndentedPosition

            // 当前行 X 同样比页面中位数偏右 ≥ 阈值
            val currentIsIndented =
                currentPosIdx != null &&
                    medianX != null &&
                    (linePositions[currentPosIdx].let { curX -> curX - medianX >= INDENT_THRESHOLD_PT })

            // 3) 下一行与当前行字号差大或字体无重叠
            val nextFontChanged =
                nextPosIdx != null &&
                    posIdx != null &&
                    (
                        abs(lineFontSizes[nextPosIdx] - lineFontSizes[posIdx]) > 0.5f ||
                            lineFontKeys[nextPosIdx].intersect(lineFontKeys[posIdx]).isEmpty()
                        )

            // 4) 句尾标点：当前行以句号类标点结尾
            val terminalPunct =
                setOf(
                    '。', '！', '？', '.', '!', '?',
                )
            val currentEndsFullSentence = terminalPunct.contains(trimmed.lastOrNull())
            // medianLineLength is actually the mean trimmed length of non-blank lines: lengths 40,
            // 40 and 10 give 30, so lines under 19.5 chars are short here and lines under 13.5
            // chars are very short in the two tests below.
            val currentIsShort = trimmed.length < 0.65 * medianLineLength && medianLineLength > 0

            // 紧跟段落分隔的很短行，且缩进或字体变化 → 视为标题，其后换段
            val currentLineVeryShort =
                medianLineLength > 0 &&
                    trimmed.length < medianLineLength * 0.45 &&
                    (currentIsIndented || fontChanged) &&
                    lastWasBreak

            // 当前行句尾有标点，下一行很短且缩进或字体变化 → 换段
            val nextLineVeryShort =
                medianLineLength > 0 &&
                    nextTrimmed.length < medianLineLength * 0.45 &&
                    (isIndentedPosition || nextFontChanged) &&
                    currentEndsFullSentence

            // Lines are joined only when none of the five break signals holds; any single signal
            // (indent, short next heading, short finished sentence, short current heading, font
            // change) starts a new paragraph.
            if (!indentedNextLine && !nextLineVeryShort && !(currentEndsFullSentence && currentIsShort) &&
                !currentLineVeryShort && !nextFontChanged
            ) {
                // 同段内 → 视需要拼接空格
                if (needsInterWordSpace(trimmed, nextTrimmed)) {
                    result.append(" ")
                }
                lastWasBreak = false
            } else {
                // If a blank line follows, appendParagraphBreak sees this separator and does not
                // add a second one.
                result.append("\n\n")
                lastWasBreak = true
            }

            // Records the row of the line just emitted, so that the next iteration's fontChanged
            // compares against it.
            lastRawContentIdx = posIdx
        }

        return result.toString().trim()
    }

    /** 从 startIdx 起找第一个非空且非页码行的有效行，找不到返回 -1 */
    private fun findNextValidLineIndex(
        lines: List<String>,
        posIdxByLine: List<Int?>,
        pageEdgeCandidates: Set<Int>,
        startIdx: Int,
    ): Int {
        // Mirrors the skip rules of the main loop, so both agree on which line is effectively
        // next; -1 means only blank or page-number lines remain.
        for (i in startIdx until lines.size) {
            val t = lines[i].trim()
            if (t.isEmpty()) continue
            val pIdx = posIdxByLine[i]
            if (pIdx != null && pIdx in pageEdgeCandidates && isPageNumberText(t)) continue
            return i
        }
        return -1
    }

    /** 将文本行逐一与 linePositions 索引对齐，空行映射为 null */
    private fun alignPositionIndices(lines: List<String>, positionCount: Int): List<Int?> {
        // Pairs the nth non-blank text line with the nth recorded row, relying on the stripper
        // producing one row per non-blank output line; non-blank lines beyond positionCount get
        // null and skip all coordinate and font tests.
        val out = mutableListOf<Int?>()
        var posCursor = 0
        for (line in lines) {
            val isBlank = line.trim().isEmpty()
            if (!isBlank && posCursor < positionCount) {
                out.add(posCursor++)
            } else {
                out.add(null)
            }
        }
        return out
    }

    private fun isPageNumberText(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        // Examples that pass: "12" (digits), "- 7 -" (cleaned to "7"), "xiv" (roman letters) and
        // "Page 3" or "p. 12" (final pattern); any text over 8 chars is rejected before these
        // tests.
        if (t.length > 8) return false // 过长，不视为页码
        if (t.all { it.isDigit() }) return true
        val cleaned = t.replace(Regex("[\\s.\\-–—/()\\[\\]{}]"), "")
        if (cleaned.isNotEmpty() && cleaned.all { it.isDigit() } && cleaned.length <= 3) return true
        if (t.length <= 5 && t.all { it in "ivxlcdmIVXLCDM" }) return true
        return Regex("^(Page|PAGE|page|p\\.)?\\s*\\d+\\s*(of\\s*\\d+)?\\.?$").matches(t)
    }

    /**
     * 同段内行拼接：英文等两侧均为字母或数字时补空格；CJK 不加空格。
     */
    private fun needsInterWordSpace(prev: String, next: String): Boolean {
        val lastChar = prev.lastOrNull() ?: return false
        val firstChar = next.firstOrNull() ?: return false
        // "quick" + "brown" become "quick brown", while a CJK char on either side joins the lines
        // with no space, e.g. "中文" + "text".
        if (isCJK(lastChar) || isCJK(firstChar)) return false
        return lastChar.isLetterOrDigit() && firstChar.isLetterOrDigit()
    }

    /** 末尾尚无段落分隔符时追加一个，防止分隔符叠加 */
    private fun appendParagraphBreak(sb: StringBuilder) {
        // On an empty builder nothing is added, so leading blank lines produce no separator at the
        // start of the result.
        if (sb.isEmpty()) return
        if (sb.takeLast(2).toString() != "\n\n") sb.append("\n\n")
    }

    /**
     * Tests a single UTF-16 Char, so ideographs outside the Basic Multilingual Plane, which arrive
     * as surrogate pairs, are not matched.
     */
    private fun isCJK(char: Char): Boolean = when {
        char in '一'..'鿿'                     -> true
        char in '㐀'..'䶿'                     -> true // 扩展 A 区
        char in '豈'..'﫿'                     -> true // 兼容区
        char in '　'..'〿'                     -> true // CJK 符号 / 全角空格
        char in '＀'..'￯'                     -> true // 全角 ASCII / 半角标点
        else                                    -> false
    }

    /**
     * 扩展 [PDFTextStripper]：按视觉行收集每行的
     * - 行首横坐标（最小 xDirAdj） — 判定缩进；
     * - 平均字号（fontSizeInPt） — 判定字号变化；
     * - 字体身份集合（dedup by font identity + weight）。
     *
     * 同时按 y 坐标是否落在当前页面边缘位置声明页码候选。
     */
    private class ParagraphAwareStripper : PDFTextStripper() {
        /**
         * linePositions, lineFontSizes, lineFontKeys and lineYPositions are parallel lists indexed
         * by row index: one entry each is added when a row starts, and only the last entry is
         * updated while the row grows.
         */
        val linePositions = mutableListOf<Float>()
        val lineFontSizes = mutableListOf<Float>()
        val lineFontKeys = mutableListOf<Set<Long>>()
        private val lineYPositions = mutableListOf<Float>()
        /** 页码候选行的坐标索引 */
        val pageEdgeCandidateIndices = mutableSetOf<Int>()
        /**
         * NaN until the first fragment, so that fragment always opens a row and can never be taken
         * as a page change.
         */
        private var prevY = Float.NaN
        private var rowEnded = false
        private val currentPageLineIndices = mutableListOf<Int>()
        private var pageMinY = Float.MAX_VALUE
        private var pageMaxY = Float.MIN_VALUE

        init {
            setSortByPosition(true)
            setLineSeparator("\n")
        }

        override fun writeString(text: String, textPositions: List<TextPosition>) {
            // The base class writes the text first, so the recorded rows stay in step with the
            // lines of the output string.
            super.writeString(text, textPositions)
            if (textPositions.isEmpty()) return

            // Each fragment gets one mean Y, its leftmost X and its mean font size, which are
            // later merged into the row it belongs to.
            val y = textPositions.map { it.yDirAdj }.average().toFloat()
            val minX = textPositions.minOf { it.xDirAdj }
            val avgFs = textPositions.map { it.fontSizeInPt }.average().toFloat()
            val currentFontKeys =
                textPositions.map { pos ->
                    val font = pos.font
                    // Each key packs the font object's identity hash into the high 32 bits and the
                    // raw float bits of its weight into the low 32 bits, so two glyphs share a key
                    // only when both parts match.
                    val fontId = System.identityHashCode(font).toLong()
                    val weight = font.fontDescriptor?.fontWeight ?: 0f
                    (fontId shl 32) or (weight.toRawBits().toLong() and 0xFFFFFFFFL)
                }.toSet()

            // A drop of more than 100 pt in Y from the previous row (back to the top of the next
            // page) closes the current page's edge bookkeeping, and min/max Y restart at this row.
            val newPage = !prevY.isNaN() && prevY - y > PAGE_TRANSITION_THRESHOLD_PT
            if (newPage) {
                finalizeCurrentPage()
                // The bounds restart at this fragment; the row it opens updates them again in the
                // else branch, because writePageStart has already set rowEnded.
                pageMinY = y
                pageMaxY = y
            }

            // Fragments join the current row until the base class writes a line separator or
            // starts a new page, so rows match the text lines of the output.
            val sameRow = !prevY.isNaN() && !rowEnded
            if (sameRow) {
                // last() is safe here: sameRow requires prevY to be set, and prevY is set only
                // after a row has been added.
                if (minX < linePositions.last()) {
                    linePositions[linePositions.size - 1] = minX
                }
                // 同一行内字号取最大值
                if (avgFs > lineFontSizes.last()) {
                    lineFontSizes[lineFontSizes.size - 1] = avgFs
                }
                // 字体 key 集合求并
                lineFontKeys[lineFontKeys.size - 1] = lineFontKeys.last() + currentFontKeys
            } else {
                val idx = linePositions.size
                linePositions.add(minX)
                lineFontSizes.add(avgFs)
                lineFontKeys.add(currentFontKeys)
                lineYPositions.add(y)
                // Rows gathered since the last page close; finalizeCurrentPage tests and then
                // clears them.
                currentPageLineIndices.add(idx)
                if (y < pageMinY) pageMinY = y
                if (y > pageMaxY) pageMaxY = y
                prevY = y
                rowEnded = false
            }
        }

        override fun writeLineSeparator() {
            super.writeLineSeparator()
            // Makes the next writeString open a new row instead of extending the current one.
            rowEnded = true
        }

        override fun writePageStart() {
            super.writePageStart()
            rowEnded = true
        }

        fun finalizePages() {
            finalizeCurrentPage()
        }

        /**
         * Edges are measured on the vertical span of the text rows, not the page box. For rows at
         * Y 50 to 750, height is 700, topEdge is 120 and bottomEdge is 680, so rows at 50, 100,
         * 700 and 750 become candidates. Pages with fewer than 3 rows or zero height mark nothing.
         */
        private fun finalizeCurrentPage() {
            if (currentPageLineIndices.isEmpty()) return
            val height = pageMaxY - pageMinY
            if (height <= 0f || currentPageLineIndices.size < 3) {
                currentPageLineIndices.clear()
                return
            }
            // 页面顶部/底部各 10% 的范围视为边缘
            val topEdge = pageMinY + height * PAGE_EDGE_RATIO
            val bottomEdge = pageMaxY - height * PAGE_EDGE_RATIO

            for (idx in currentPageLineIndices) {
                val y = lineYPositions[idx]
                if (y <= topEdge || y >= bottomEdge) {
                    pageEdgeCandidateIndices.add(idx)
                }
            }
            currentPageLineIndices.clear()
        }
    }

    /** 行首比页面中位数偏右至少多少 pt 视为缩进 */
    private const val INDENT_THRESHOLD_PT = 15f

    /** 字号比例阈值 */
    private const val FONT_SIZE_RATIO_THRESHOLD = 1.2f

    /** 页面边缘占页面高度的比例 */
    private const val PAGE_EDGE_RATIO = 0.10f

    /** 相邻行 Y 坐标增量超过该值视为换页 */
    private const val PAGE_TRANSITION_THRESHOLD_PT = 100f
}
