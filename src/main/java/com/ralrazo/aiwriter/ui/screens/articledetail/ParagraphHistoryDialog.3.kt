package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.aiwriter.data.model.ParagraphVersion

/** Title row of the history dialog with a button that maximizes the dialog. */
@Composable
private fun ParagraphHistoryTitleRow(state: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the title fill whatever width the button leaves, which keeps the
        // maximize button pinned at the row's end. The row's full width is what the weight divides
        // up.
        Text(
            text = "历史版本",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // The click only ever sets the flag to true. This row never clears it.
        DialogMaximizeButton({ state.value = true })
    }
}

/** Dialog body for the given version, with the last flag off. */
@Composable
private fun ParagraphHistoryDialogItem(
    model: ArticleDetailViewModel,
    versions: List<ParagraphVersion>,
    index: Int,
    version: ParagraphVersion,
    fontScale: Float
) = ParagraphHistoryDialogContent(
    model, versions, index, version,
    fontScale, false
)

/** Button that dismisses the paragraph history dialog. */
@Composable
private fun ParagraphHistoryCloseButton(model: ArticleDetailViewModel) {
    // Closing goes through the view model. The button keeps no dialog state of its own.
    TextButton(
        onClick = { model.dismissParagraphHistoryDialog() }
    ) { Text("关闭") }
}
