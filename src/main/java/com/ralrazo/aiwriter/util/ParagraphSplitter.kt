/*
 * Turns stored body text into display paragraphs without rewriting it. split normalizes CR and
 * CRLF to LF while keeping an index map back to the raw string, cuts at runs of two or more
 * newlines, and trims paragraph-level whitespace. Each Span stores both the raw slice and the
 * trimmed slice as offsets into the original content, so texts and indexAtOffset work on the
 * unmodified string. The other helpers clean or test text on their own, and isParagraphWhitespace
 * is the one definition of trimmable whitespace they share.
 */
package com.ralrazo.aiwriter.util

/**
 * 段落解析工具。
 *
 * 正文存储与渲染使用“展示层”规则：
 * - 单个换行视为同一段软换行，不跳行；
 * - 多个连续空白行分段，且多个空行按一个段落边界处理，不额外产生空段；
 * - 段落首尾空格只在展示层裁剪，不影响原始存储；
 * - 段内保留用户写入的空格、制表符等排版格式。
 */
object ParagraphSplitter {

    /**
     * 一个展示层段落。
     *
     * rawStart/rawEnd 指向 content 的原始区间。
     * textStart/textEnd 是去掉段落级首尾空白后的区间。
     * 段内连续空格、制表符等内部格式不参与裁剪。
     */
    data class Span(
        val rawStart: Int,
        val rawEnd: Int,
        val textStart: Int,
        val textEnd: Int,
    ) {
        val rawRange: IntRange get() = rawStart until rawEnd
        val textRange: IntRange get() = textStart until textEnd

        fun rawText(content: String): String = content.substring(rawStart, rawEnd)

        fun text(content: String): String = content.substring(textStart, textEnd)
    }

    /**
     * 去除段落级首尾白空，保留段内除换行/回车外的格式字符。
     */
    fun trimParagraph(s: String): String {
        var start = 0
        var end = s.length
        while (start < end && isParagraphWhitespace(s[start])) {
            start++
        }
        // The loop stops at start, so an all-whitespace string yields an empty string instead of
        // crossing indices.
        while (end > start && isParagraphWhitespace(s[end - 1])) {
            end--
        }
        return s.substring(start, end)
    }

    /**
     * 统一换行兼容符，但不改变用户写入的排版内容。
     */
    fun normalizeNewlines(text: String): String {
        if (text.indexOf('\r') < 0) return text
        // CRLF must be replaced before a lone CR, otherwise one line break would become two
        // newlines and turn a soft break into a paragraph break.
        return text.replace("\r\n", "\n").replace('\r', '\n')
    }

    /**
     * 清理“看起来是空行”的异常行：
     * 单独占一行、但实际只包含空白、零宽字符或其他 FORMAT 控制字符的行。
     * 换行符本身保留；没有可清理的行时原样返回。
     */
    fun stripInvisibleBlankLines(text: String): String {
        if (text.isEmpty()) return text

        val result = StringBuilder(text.length)
        var lineStart = 0
        var removed = false
        var index = 0
        // Runs up to index == length so the last line, which has no terminating break, is still
        // checked.
        while (index <= text.length) {
            val reachedEnd = index == text.length
            val isLineBreak = !reachedEnd && (text[index] == '\n' || text[index] == '\r')
            if (reachedEnd || isLineBreak) {
                if (isInvisibleLine(text, lineStart, index)) {
                    // An invisible line keeps only its line break, e.g. "a\n \t\nb" becomes
                    // "a\n\nb".
                    removed = removed || index > lineStart
                } else {
                    result.append(text, lineStart, index)
                }
                if (isLineBreak) {
                    result.append(text[index])
                    // A CRLF pair is copied whole and index skips the LF, so lineStart lands after
                    // the pair instead of seeing an empty line between CR and LF.
                    if (text[index] == '\r' && index + 1 < text.length && text[index + 1] == '\n') {
                        result.append('\n')
                        index++
                    }
                }
                lineStart = index + 1
            }
            index++
        }
        return if (removed) result.toString() else text
    }

    private fun isInvisibleLine(text: String, start: Int, end: Int): Boolean {
        // Truly empty lines are not treated as invisible, so they are kept unchanged.
        if (start >= end) return false
        for (index in start until end) {
            val ch = text[index]
            if (!isParagraphWhitespace(ch) && ch.category != CharCategory.FORMAT) return false
        }
        return true
    }

    /**
     * 把原始正文拆成可渲染展示的段落。
     */
    fun split(content: String): List<Span> {
        if (content.isEmpty()) return emptyList()

        val normalized = StringBuilder(content.length)
        // One extra slot maps the end-of-text position so exclusive ends can be looked up; e.g.
        // "a\r\nb" normalizes to "a\nb" with the map [0, 1, 3, 4].
        val normalizedToRaw = IntArray(content.length + 1)
        var rawIndex = 0
        while (rawIndex < content.length) {
            val char = content[rawIndex]
            normalizedToRaw[normalized.length] = rawIndex
            if (char == '\r') {
                normalized.append('\n')
                rawIndex += if (rawIndex + 1 < content.length && content[rawIndex + 1] == '\n') 2 else 1
            } else {
                normalized.append(char)
                rawIndex++
            }
        }
        normalizedToRaw[normalized.length] = content.length

        val normalizedText = normalized.toString()
        val paragraphs = mutableListOf<Span>()
        var paragraphStart = 0
        while (paragraphStart < normalizedText.length) {
            var searchIndex = paragraphStart
            var breakStart = -1
            // Only "\n\n" ends a paragraph; a single newline stays inside it as a soft break.
            while (searchIndex + 1 < normalizedText.length) {
                if (normalizedText[searchIndex] == '\n' && normalizedText[searchIndex + 1] == '\n') {
                    breakStart = searchIndex
                    break
                }
                searchIndex++
            }

            val rawEndNormalized = if (breakStart >= 0) breakStart else normalizedText.length
            var textStart = paragraphStart
            var textEnd = rawEndNormalized
            while (textStart < textEnd && isParagraphWhitespace(normalizedText[textStart])) {
                textStart++
            }
            while (textEnd > textStart && isParagraphWhitespace(normalizedText[textEnd - 1])) {
                textEnd--
            }

            // A stretch that is whitespace only, such as leading blank lines, produces no span.
            if (textStart < textEnd) {
                paragraphs.add(
                    Span(
                        rawStart = normalizedToRaw[paragraphStart],
                        rawEnd = normalizedToRaw[rawEndNormalized],
                        textStart = normalizedToRaw[textStart],
                        textEnd = normalizedToRaw[textEnd],
                    )
                )
            }

            if (breakStart < 0) break
            // Skips every consecutive newline, so three or more newlines still count as one
            // boundary and make no empty paragraph.
            paragraphStart = breakStart
            while (paragraphStart < normalizedText.length && normalizedText[paragraphStart] == '\n') {
                paragraphStart++
            }
        }
        return paragraphs
    }

    fun texts(content: String): List<String> = split(content).map { it.text(content) }

    /**
     * 判定一段文本是否适合单段落操作。
     * 要求：非空白且不含换行。
     */
    fun isSingleParagraphText(text: String): Boolean {
        if (text.isBlank()) return false
        return text.none { it == '\n' || it == '\r' }
    }

    /**
     * 给定展示文本中的全局字符偏移，返回该字符落在第几个展示段落中。
     *
     * 单个换行（软换行，不分段）内的偏移也能命中所在段落。
     * 先按 rawRange 匹配；找不到时再匹配 rawEnd 恰好等于偏移的段落（光标停在段末尾），
     * 仍找不到返回 -1。
     */
    fun indexAtOffset(content: String, offset: Int): Int {
        val paragraphs = split(content)
        // rawRange is half-open, so an offset equal to rawEnd falls through to the second lookup.
        // For "ab\n\ncd" the spans are [0,2) and [4,6). Offset 2 returns 0, while offset 3 in the
        // gap matches neither lookup and gives -1.
        val index = paragraphs.indexOfFirst { offset in it.rawRange && offset >= it.rawStart }
        if (index >= 0) return index
        return paragraphs.indexOfFirst { offset == it.rawEnd }
    }

    /**
     * Characters outside this fixed set, including FORMAT characters, count as visible text in
     * split and trimParagraph, which is why isInvisibleLine tests the FORMAT category separately.
     */
    fun isParagraphWhitespace(c: Char): Boolean = when (c) {
        ' ', '\t', '\n', '\u000B', '\u000C', '\r', '\u001C', '\u001D', '\u001E', '\u001F', '\u0085',
        '\u00A0', '\u1680', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005',
        '\u2006', '\u2007', '\u2008', '\u2009', '\u200A', '\u2028', '\u2029', '\u202F',
        '\u205F', '\u3000' -> true
        else -> false
    }
}
