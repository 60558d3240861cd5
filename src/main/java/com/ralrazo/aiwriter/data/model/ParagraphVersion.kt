package com.ralrazo.aiwriter.data.model

/**
 * 段落级版本快照，source 标记快照来源
 */
data class ParagraphVersion(
    val content: String,
    val savedAt: Long,
    val source: Int
) {
    /**
     * Allowed values for source, a plain Int; keep each value distinct.
     */
    companion object {
        const val SOURCE_MANUAL = 0   // 用户手动编辑
        const val SOURCE_ADOPT = 1    // 用户采纳 AI 续写
        const val SOURCE_BASELINE = 2 // 基线快照
        const val SOURCE_RESTORE = 3  // 恢复历史版本
    }
}
