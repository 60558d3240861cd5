package com.ralrazo.aiwriter.ui.screens.articledetail

/**
 * seq keeps two events with identical points from comparing equal.
 */
internal data class ExtractPointsEvent(val points: String, val seq: Int)
