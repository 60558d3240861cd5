/*
 * Holds one advice entry: its quoted text, the advice text and a canGenerate flag.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

internal data class DiagnoseAdviceNavItem(
    val quote: String,
    val advice: String,
    val canGenerate: Boolean,
)
