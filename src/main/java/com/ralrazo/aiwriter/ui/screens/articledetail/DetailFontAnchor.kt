package com.ralrazo.aiwriter.ui.screens.articledetail

/**
 * 视口锚点：根据「显示行索引 + 段内偏移」定位，并记录段落高度。
 */
data class DetailFontAnchor(
    val displayIndex: Int,
    val offsetInParagraph: Float,
    val paragraphHeight: Float
)
