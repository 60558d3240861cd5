/*
 * Finds which character ranges differ between the old and new text. diff returns a one-entry
 * cached result or calls compute. compute trims the common prefix and suffix, fills an LCS table
 * over the middle and walks it to pair matching characters. It then drops short isolated matches
 * as noise and turns unmatched positions into merged ranges through collectUnmatched and
 * appendMerged. All ranges are inclusive and index into the full strings.
 */
package com.ralrazo.aiwriter.util

/**
 * 基于最长公共子序列（LCS）的字符级文本 Diff 工具。
 *
 * - 前缀/后缀裁剪减少候选区域，加速超长文本的短编辑对比
 * - LCS 对齐后统计未匹配字符跨度，转换为 removed / added 索引区间
 * - 返回索引区间而非文本片段
 */
object TextDiffUtil {

    data class Result(
        val removed: List<IntRange>,
        val added: List<IntRange>
    )

    /** 相邻未匹配区间合并容忍间距（相差不超过该值视为同一编辑块） */
    private const val MERGE_GAP = 2

    /**
     * 视为噪声的孤立短匹配长度上限：
     * 连续公共子序列长度不超过该值，且两侧累积编辑量均足够，
     * 则将该匹配降级为未匹配（抑制零散误匹配）。
     */
    private const val NOISE_MATCH_MAX = 3

    /** 噪声判定所需的两侧最少累积编辑量 */
    private const val NOISE_EDIT_MIN = 3

    /** DP 表格单元数上限，超过则退化为整段差异 */
    private const val MAX_DP_CELLS = 400_000

    /**
     * Only the most recent inputs and result are kept; an identical repeat call returns the same
     * Result instance.
     */
    private var cachedOld: String? = null
    private var cachedNew: String? = null
    private var cachedResult: Result? = null

    /**
     * 计算 [old] → [new] 的编辑 diff。
     *
     * @return removed 为 old 中被删除/修改的区间；added 为 new 中新增/修改的区间
     */
    fun diff(old: String, new: String): Result {
        cachedResult?.takeIf { old == cachedOld && new == cachedNew }?.let { return it }

        val result = compute(old, new)
        cachedOld = old
        cachedNew = new
        cachedResult = result
        return result
    }

    private fun compute(old: String, s: String): Result {
        if (old.isEmpty() && s.isEmpty()) return Result(emptyList(), emptyList())
        if (old.isEmpty()) return Result(emptyList(), listOf(s.indices))
        if (s.isEmpty()) return Result(listOf(old.indices), emptyList())

        // 前缀裁剪
        val maxPrefix = old.length.coerceAtMost(s.length)
        var prefix = 0
        while (prefix < maxPrefix && old[prefix] == s[prefix]) prefix++

        // 后缀裁剪（不越过前缀）
        val maxSuffix = (old.length - prefix).coerceAtMost(s.length - prefix)
        // Capping the suffix at what remains after the prefix keeps the two from overlapping. Old
        // "abc" against new "abbc" gives prefix 2 and suffix 1, which leaves oldMid empty and
        // newMid "b", so added is 2..2.
        var suffix = 0
        while (suffix < maxSuffix &&
            old[old.length - 1 - suffix] == s[s.length - 1 - suffix]
        ) suffix++

        val oldMid = old.substring(prefix, old.length - suffix)
        val newMid = s.substring(prefix, s.length - suffix)

        if (oldMid.isEmpty() && newMid.isEmpty()) return Result(emptyList(), emptyList())
        if (oldMid.isEmpty()) return Result(emptyList(), listOf(prefix until prefix + newMid.length))
        if (newMid.isEmpty()) return Result(listOf(prefix until prefix + oldMid.length), emptyList())

        // Long arithmetic avoids Int overflow. A 600×600 middle needs 361,201 cells and runs the
        // table; a 700×700 middle needs 491,401 and reports both middles as wholly changed.
        val cellCount = (oldMid.length.toLong() + 1) * (newMid.length.toLong() + 1)
        if (cellCount > MAX_DP_CELLS) {
            val removed = listOf(prefix until prefix + oldMid.length)
            val added = listOf(prefix until prefix + newMid.length)
            return Result(removed, added)
        }

        val m = oldMid.length
        val n = newMid.length
        val stride = n + 1
        val dp = IntArray((m + 1) * stride)
        // dp[i][j] = LCS length of oldMid[i..] and newMid[j..]
        for (i in m - 1 downTo 0) {
            val row = i * stride
            val nextRow = (i + 1) * stride
            val ci = oldMid[i]
            for (j in n - 1 downTo 0) {
                // Each cell reads only the row below and the cell to its right, which is why both
                // loops run backwards.
                dp[row + j] = if (ci == newMid[j]) {
                    dp[nextRow + j + 1] + 1
                } else {
                    maxOf(dp[nextRow + j], dp[row + j + 1])
                }
            }
        }

        // 回溯匹配位置（pos1 严格递增、pos2 严格递增）
        val pos1 = IntArray(m)
        val pos2 = IntArray(n)
        var matchCount = 0
        var i = 0
        var j = 0
        while (i < m && j < n) {
            if (oldMid[i] == newMid[j]) {
                pos1[matchCount] = i
                pos2[matchCount] = j
                matchCount++
                i++
                j++
            } else if (dp[(i + 1) * stride + j] >= dp[i * stride + j + 1]) {
                i++
            } else {
                j++
            }
        }

        // 噪声段过滤：去掉孤立的短公共子序列，交给未匹配逻辑合并为区间
        val keep = BooleanArray(matchCount) { true }
        run {
            var runStart = 0
            while (runStart < matchCount) {
                var runEnd = runStart
                // A run is a stretch of matches that are consecutive in both strings at once.
                while (runEnd + 1 < matchCount &&
                    pos1[runEnd + 1] == pos1[runEnd] + 1 &&
                    pos2[runEnd + 1] == pos2[runEnd] + 1
                ) runEnd++
                val runLen = runEnd - runStart + 1
                if (runLen <= NOISE_MATCH_MAX) {
                    // 两侧累积编辑量（与中间匹配方向一致）
                    val leftA = if (runStart == 0) pos1[runStart] else pos1[runStart] - pos1[runStart - 1] - 1
                    val leftB = if (runStart == 0) pos2[runStart] else pos2[runStart] - pos2[runStart - 1] - 1
                    val rightA = if (runEnd == matchCount - 1) m - 1 - pos1[runEnd] else pos1[runEnd + 1] - pos1[runEnd] - 1
                    val rightB = if (runEnd == matchCount - 1) n - 1 - pos2[runEnd] else pos2[runEnd + 1] - pos2[runEnd] - 1
                    val leftEdits = leftA + leftB
                    val rightEdits = rightA + rightB
                    // Example: a two-character run with gaps of 2 and 1 on its left (3 edits) and
                    // 3 and 0 on its right is unmarked and becomes part of the surrounding changed
                    // ranges.
                    if (leftEdits >= NOISE_EDIT_MIN && rightEdits >= NOISE_EDIT_MIN) {
                        for (k in runStart..runEnd) keep[k] = false
                    }
                }
                runStart = runEnd + 1
            }
        }

        val oldMatched = BooleanArray(m)
        val newMatched = BooleanArray(n)
        for (k in 0 until matchCount) {
            if (keep[k]) {
                oldMatched[pos1[k]] = true
                newMatched[pos2[k]] = true
            }
        }

        // prefix maps middle indices back to positions in the full strings; the suffix needs no
        // offset because it comes after the middle.
        val removed = collectUnmatched(oldMatched, prefix)
        val added = collectUnmatched(newMatched, prefix)
        return Result(removed, added)
    }

    private fun collectUnmatched(matched: BooleanArray, offset: Int): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = -1
        for (idx in matched.indices) {
            if (!matched[idx]) {
                if (start < 0) start = idx
            } else if (start >= 0) {
                appendMerged(ranges, offset + start, offset + idx - 1)
                start = -1
            }
        }
        if (start >= 0) {
            appendMerged(ranges, offset + start, offset + matched.lastIndex)
        }
        return ranges
    }

    private fun appendMerged(ranges: MutableList<IntRange>, start: Int, end: Int) {
        val last = ranges.lastOrNull()
        // Gaps of up to MERGE_GAP matched characters are absorbed, so a range ending at 4 followed
        // by one starting at 7 becomes a single range reaching the new end.
        if (last != null && start - last.last - 1 <= MERGE_GAP) {
            ranges[ranges.lastIndex] = last.first..end
        } else {
            ranges.add(start..end)
        }
    }
}
