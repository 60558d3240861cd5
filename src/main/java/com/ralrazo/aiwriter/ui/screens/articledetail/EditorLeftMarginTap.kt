package com.ralrazo.aiwriter.ui.screens.articledetail

/** Tap in the editor's left margin. */
data class EditorLeftMarginTap(
    val relativeY: Float,
    val seq: Int,
)
