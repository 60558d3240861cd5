/*
 * Pairs extracted points text with a seq number. Because it is a data class, two events with the
 * same text but different seq compare unequal.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

data class ExtractPointsEvent(val points: String, val seq: Int)
