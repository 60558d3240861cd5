package com.ralrazo.aiwriter.ui.screens.articledetail

/** A match for find-in-text: paragraph index and character range. */
data class FindMatch(val paragraphIndex: Int, val start: Int, val end: Int)
