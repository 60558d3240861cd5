/*
 * Pairs a paragraph's text with the type it is shown as.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

data class ParaDisplayItem(
    val text: String,
    val type: ParaDisplayType,
)
