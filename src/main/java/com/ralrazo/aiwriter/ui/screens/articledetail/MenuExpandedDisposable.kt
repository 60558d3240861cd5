/*
 * Marks the menu as collapsed whenever the effect returning this object is disposed.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.DisposableEffectResult

internal class MenuExpandedDisposable(
    private val onMenuExpandedChange: (Boolean) -> Unit
) : DisposableEffectResult { override fun dispose() { onMenuExpandedChange(false) } }
