package com.ralrazo.aiwriter.ui.screens.sampleessay

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.ralrazo.aiwriter.data.model.SampleEssay

// Helpers of the sample essay list screen:
// flag and offset state accessors, the essay list builder, the scrollbar drawing,
// and the click handlers for file picking, adding and navigation.

private fun getFlag(s: MutableState<Boolean>): Boolean = s.value
private fun setFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private inline fun LazyListScope.essayList(
    model: SampleEssayViewModel,
    feedback: HapticFeedback,
    crossinline notifyOne: (SampleEssay) -> Unit
) {
    val list = model.essays
    items(
        key = { it.id },
        items = list
    ) { essay ->
        FlaggedSampleEssayRow(
            model = model,
            sampleEssay = essay,
            onItemClick = { model.startEdit(it) },
            onDeleteClick = { clicked ->
                val rowIndex = list.indexOfFirst { it.id == clicked.id }
                model.removeSample(clicked)
                com.ralrazo.aiwriter.ui.common.widget.performCustomHapticFeedback(
                    feedback,
                    com.ralrazo.aiwriter.ui.common.widget.CustomHapticFeedbackType.Action
                )
                if (rowIndex >= 0) {
                    // Notifies only when the clicked essay was found in the list before it was
                    // removed.
                    notifyOne(clicked)
                }
            }
        )
    }
}

private fun getFlag2(s: MutableState<Boolean>): Boolean = s.value
private fun setFlag2(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun getOffset(s: MutableState<Offset>): Offset = s.value
private fun setOffset(s: MutableState<Offset>, v: Offset) {
    s.value = v
}

private fun getOffset2(s: MutableState<Offset>): Offset = s.value
private fun setOffset2(s: MutableState<Offset>, v: Offset) {
    s.value = v
}

private fun DrawScope.drawThumb(
    visibleItems: List<LazyListItemInfo>,
    listState: LazyListState,
    totalItemCount: Int,
) {
    val canvasHeight = this.size.height
    // Nothing is drawn while the canvas has no height.
    if (canvasHeight > 0f) {
        // visibleItems must not be empty, because first() throws on an empty list. The size is
        // clamped to at least 1 so the division below never divides by zero.
        val firstVisibleItemSize = visibleItems.first().size.coerceAtLeast(1)
        // Compute a position of a scrollbar
        val scrolledFraction = (listState.firstVisibleItemScrollOffset.toFloat() / firstVisibleItemSize).coerceIn(0f, 1f)
        // The position counts in items, e.g. index 10 with 50 px scrolled of a 100 px first item
        // gives 10.5.
        val articlesScrolled = listState.firstVisibleItemIndex + scrolledFraction
        val total = totalItemCount.toFloat()
        val heightWithoutPaddings = canvasHeight
        // With 21 items, 10.5 gives a progress of 0.5, so the thumb's top sits halfway through the
        // track left after the thumb's height.
        val scrollProgress = (articlesScrolled / total).coerceIn(0f, 1f)
        // Compute the size of a scrollbar, the less articles available - the smaller the scrollbar
        val scrollScale = (visibleItems.size / total).coerceAtMost(1f)
        // The thumb never gets shorter than 32 px. Showing 5 of 100 items on a 400 px canvas gives
        // 20 px, which is raised to 32.
        val scrollbarHeight = (scrollScale * heightWithoutPaddings).coerceAtLeast(32f)

        drawRoundRect(
            color = Color.Gray.copy(alpha = 0.4f),
            topLeft = Offset(0f, scrollProgress * (heightWithoutPaddings - scrollbarHeight)),
            size = Size(this.size.width, scrollbarHeight),
            cornerRadius = CornerRadius(2f, 2f),
        )
    }
}

private fun onFilePicked(model: SampleEssayViewModel, context: Context, uri: Uri?) {
    // A null uri selects nothing and is ignored.
    if (uri != null) {
        model.onFileSelected(context, uri)
    }
}

private fun getShowDiscardDialog(s: MutableState<Boolean>): Boolean = s.value
private fun setShowDiscardDialog(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

// Closes the add dialog right away when nothing was edited, otherwise asks first.
private fun onAddDialogDismiss(
    model: SampleEssayViewModel,
    initialTitle: String,
    initialContent: String,
    showDiscardDialog: MutableState<Boolean>
) {
    if (model.addTitle == initialTitle && model.addContent == initialContent) {
        model.dismissAddDialog()
    } else {
        setShowDiscardDialog(showDiscardDialog, true)
    }
}

private fun onBackPressed(
    model: SampleEssayViewModel,
    onBack: () -> Unit
) {
    // Back presses are ignored while an essay is being created.
    if (!model.isCreating) {
        if (model.showUrlImportBar) {
            // Pressing "Back" first closes the URL import bar
            model.toggleUrlImportBar()
        } else {
            // Navigate back to previous screen
            onBack()
        }
    }
}
