/*
 * When returned from a DisposableEffect, hides the text toolbar as that effect is disposed.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.DisposableEffectResult

internal class ToolbarHideOnDispose(
    private val textToolbar: InlineEditorTextToolbar,
) : DisposableEffectResult {
    override fun dispose() {
        // 离开组合时隐藏选区菜单。
        textToolbar.hide()
    }
}
