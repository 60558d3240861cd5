/*
 * Carries the selection rectangle and nullable copy, paste, cut and select-all callbacks, so any
 * of them may be absent.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.geometry.Rect

data class TextSelectionMenuState(
    val rect: Rect,
    val onCopyRequested: (() -> Unit)?,
    val onPasteRequested: (() -> Unit)?,
    val onCutRequested: (() -> Unit)?,
    val onSelectAllRequested: (() -> Unit)?
)
