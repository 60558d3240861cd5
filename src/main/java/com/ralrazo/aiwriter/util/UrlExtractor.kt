/*
 * Finds http and https URLs in free text by scanning forward from a scheme prefix over a fixed set
 * of ASCII URL characters, then trimming trailing ASCII and full-width punctuation. Every
 * extractor relies on readUrlEnd for the span and rejects results of MIN_URL_LENGTH characters or
 * fewer. extractSingleUrl and extractDominantUrl build on extractFirstUrl, and normalizeUrlInput
 * uses it to reduce mixed input to its first URL.
 */
package com.ralrazo.aiwriter.util

object UrlExtractor {

    private const val MIN_URL_LENGTH = 8
    private const val DOMINANT_URL_RATIO = 0.1f

    private val TRAILING_CHARS = charArrayOf(
        '.', ',', ';', ':', '!', '?', ')', ']', '}',
        '。', '，', '；', '：', '！', '？', '）', '】', '》', '」', '』'
    )

    /**
     * Any character outside this set and ASCII letters or digits ends the scan. For example,
     * Chinese text written directly after a URL is not included in it.
     */
    private val URL_SYMBOLS = charArrayOf(
        '-', '.', '_', '~', ':', '/', '?', '#', '[', ']', '@',
        '!', '$', '&', '\'', '(', ')', '*', '+', ',', ';', '=', '%'
    )

    /** 提取文字**开头**的 URL（去掉首尾空白后必须以 http:// 或 https:// 开头）。 */
    fun extractLeadingUrl(text: String): String? {
        val trimmed = text.trim()
        if (!(trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true))
        ) return null
        val end = readUrlEnd(trimmed, 0)
        val url = trimmed.substring(0, end).trimEnd(*TRAILING_CHARS)
        return if (url.length > MIN_URL_LENGTH) url else null
    }

    fun extractFirstUrl(text: String): String? {
        var searchFrom = 0
        while (searchFrom < text.length) {
            // Both schemes are searched without regard to case, and the nearer match wins.
            val httpIdx = text.indexOf("http://", searchFrom, ignoreCase = true)
            val httpsIdx = text.indexOf("https://", searchFrom, ignoreCase = true)
            val idx = when {
                httpIdx < 0 -> httpsIdx
                httpsIdx < 0 -> httpIdx
                else -> minOf(httpIdx, httpsIdx)
            }
            if (idx < 0) return null
            val end = readUrlEnd(text, idx)
            val raw = text.substring(idx, end)
            val url = raw.trimEnd(*TRAILING_CHARS)
            if (url.length > MIN_URL_LENGTH) return url
            // Stepping one character past a rejected candidate lets the loop find a later, longer
            // URL.
            searchFrom = idx + 1
        }
        return null
    }

    fun extractSingleUrl(text: String): String? {
        val first = extractFirstUrl(text) ?: return null
        val firstIdx = text.indexOf(first, ignoreCase = true)
        if (firstIdx < 0) return null
        // Any further URL in the text after the first one makes the result null.
        val remaining = text.substring((firstIdx + first.length).coerceAtMost(text.length))
        return if (extractFirstUrl(remaining) == null) first else null
    }

    /**
     * 从输入里取唯一的 URL，且其长度需超过去空白后全文长度的 ratio 倍。
     * 含多个 URL 时返回 null。
     */
    fun extractDominantUrl(text: String, ratio: Float = DOMINANT_URL_RATIO): String? {
        val url = extractSingleUrl(text) ?: return null
        val total = text.trim().length
        // With the default ratio of 0.1 and 200 characters of trimmed text, the URL must be longer
        // than 20 characters.
        return if (total > 0 && url.length > total * ratio) url else null
    }

    fun normalizeUrlInput(text: String): String {
        if (text.isBlank()) return text
        val url = extractFirstUrl(text) ?: return text
        // Input that is exactly the URL after trimming is returned unchanged, including its
        // surrounding whitespace. Otherwise only the URL is returned.
        return if (text.trim() != url) url else text
    }

    private fun readUrlEnd(text: String, start: Int): Int {
        var i = start
        while (i < text.length && isUrlChar(text[i])) i++
        return i
    }

    /**
     * Only ASCII letters and digits pass the range checks; accented or other non-ASCII letters end
     * a URL.
     */
    private fun isUrlChar(c: Char): Boolean {
        return c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
            c in URL_SYMBOLS
    }
}
