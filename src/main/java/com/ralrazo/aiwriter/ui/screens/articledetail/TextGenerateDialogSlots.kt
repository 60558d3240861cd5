/*
 * Supplies a single internal RowScope slot that renders a fixed label text, usable as button
 * content.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TextGenerateDialogSlots {

    internal val CancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
