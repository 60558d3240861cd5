package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.ClipboardManager
import com.ralrazo.aiwriter.data.model.ParagraphVersion

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the flag
 * changes.
 */
private fun MutableState<Boolean>.isTrue(): Boolean = value

private fun MutableState<Boolean>.setEnabled(
    enabled: Boolean
) {
    value = enabled
}

private fun MutableState<Offset>.get(): Offset = value

/**
 * Writing value schedules recomposition of every composable that read this offset.
 */
private fun MutableState<Offset>.set(offset: Offset) {
    value = offset
}

private fun showPreviousVersion(model: ArticleDetailViewModel) {
    model.showPreviousParagraphHistoryVersion()
}

private fun showNextVersion(model: ArticleDetailViewModel) {
    model.showNextParagraphHistoryVersion()
}

// Lays out one paragraph history version inside a BoxWithConstraints.
@androidx.compose.runtime.Composable
private fun paragraphHistoryVersionContent(scale: Float,
    versions: List<ParagraphVersion>,
    version: ParagraphVersion,
    isLoading: Boolean,
    model: ArticleDetailViewModel,
    haptics: HapticFeedback,
    isExpanded: androidx.compose.runtime.MutableState<Boolean>,
    selection: androidx.compose.runtime.MutableState<Boolean>,
    canCopy: Boolean,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    context: Context) {
    // BoxWithConstraints composes its content during layout, once the incoming constraints are
    // known, so the inner content is composed again when the available size changes.
    BoxWithConstraints {
        paragraphHistoryVersionBoxContent(scale, versions, version, isLoading, model, haptics,
            isExpanded, selection, canCopy, clipboard, context)
    }
}
