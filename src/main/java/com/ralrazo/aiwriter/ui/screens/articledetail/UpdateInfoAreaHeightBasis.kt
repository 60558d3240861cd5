/*
 * Stores the box's maximum height as the info-area basis, except during paragraph edit, when the
 * last stored value is kept.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal suspend fun updateInfoAreaHeightBasis(
    viewModel: ArticleDetailViewModel,
    boxWithConstraints: BoxWithConstraintsScope,
    infoAreaHeightBasis: MutableState<Dp>
) {
    // A zero max height is also ignored.
    if (!viewModel.isParagraphEditActive && boxWithConstraints.maxHeight > 0.dp) {
        infoAreaHeightBasis.value = boxWithConstraints.maxHeight
    }
}
