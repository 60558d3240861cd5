package com.ralrazo.aiwriter.ui.screens.articledetail

/**
 * 诊断建议在正文中的定位：段落序号、段内偏移 [start]~[end] 及对应原文片段 [quote]。
 */
data class DiagnoseAdviceLocate(
    val paragraphIndex: Int,
    val start: Int,
    val end: Int,
    val quote: String,
    val advice: String,
    /** 是否可生成改进意见 */
    val canGenerate: Boolean,
    /** 定位请求序号 */
    val requestId: Long
)
