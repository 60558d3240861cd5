package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.ParagraphVersion

// Lays out the body of the paragraph history dialog.
@Composable
internal fun ParagraphHistoryDialogBody(
    basePadding: Float,
    extraPadding: Float,
    spacingScale: Float,
    state: MutableState<Boolean>,
    model: ArticleDetailViewModel,
    list: List<ParagraphVersion>,
    selectedIndex: Int,
    selectedVersion: ParagraphVersion,
    contentHeight: Float,
) {
    // Zero at spacingScale 1 and 6 at 1.5; spacingScale must stay at least 1, since Compose
    // rejects negative padding.
    val buttonEndPadding = 12f * (spacingScale - 1f)
    // Gap between footer buttons grows with the scale, e.g. 1.25 gives 10.
    val buttonSpacing = 8f * spacingScale
    
    // The 16 vertical padding comes on top of basePadding plus extraPadding at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = (basePadding + extraPadding).dp)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "\u5386\u53f2\u7248\u672c", style = MaterialTheme.typography.titleMedium)
            DialogRestoreButton(onClick = { state.value = false })
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Weight gives this box all height the fixed rows leave, so the footer row stays on screen
        // however long the history list is.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            ParagraphHistoryDialogContent(model, list, selectedIndex, selectedVersion, contentHeight, true)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = buttonEndPadding.dp),
            horizontalArrangement = Arrangement.spacedBy(buttonSpacing.dp, androidx.compose.ui.Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closes through the view model, whereas the header button only sets state to false.
            TextButton(
                onClick = { model.dismissParagraphHistoryDialog() },
                content = {
                    Text(text = "")
                }
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}
