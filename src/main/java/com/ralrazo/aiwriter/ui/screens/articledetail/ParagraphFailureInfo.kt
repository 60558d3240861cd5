package com.ralrazo.aiwriter.ui.screens.articledetail

/** 段落操作失败信息：操作类型、内容与可选段号。 */
data class ParagraphFailureInfo(
    val opType: Int,
    val content: String,
    val index: Int? = null,
)
