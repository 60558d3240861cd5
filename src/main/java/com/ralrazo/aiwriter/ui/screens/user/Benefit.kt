package com.ralrazo.aiwriter.ui.screens.user

/**
 * Visible only inside this file; pairs a title with its note.
 */
private data class Benefit(val title: String, val note: String)
