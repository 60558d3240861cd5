package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

// Placeholder row marking where a new paragraph will be inserted.
@Composable
private fun InsertSlotPlaceholder() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalAppColors.current.newParagraphBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon is decorative, so screen readers skip it and the text beside it carries the
        // meaning.
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = LocalAppColors.current.paragraphGreen
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = buildAnnotatedString {
                append("新段落")
                // The hint suffix uses the same green at 60% alpha, so it reads as secondary to
                // the main label.
                withStyle(SpanStyle(color = LocalAppColors.current.paragraphGreen.copy(alpha = 0.6f))) {
                    append("（支持多段）")
                }
            },
            color = LocalAppColors.current.paragraphGreen,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ParagraphRegenerateDialogConfirmButton(
    viewModel: ArticleDetailViewModel,
    inputText: String,
    contextLength: Int
) {
    // Any mode other than "insert" falls through to paragraph regeneration, so the mode string
    // must match exactly.
    val isInsertMode = viewModel.paragraphRegenerateMode == "insert"
    TextButton(
        onClick = {
            if (isInsertMode) {
                // Input is trimmed before it goes to the view model. The button's enabled state
                // depends only on the regenerating flag, so blank input can still be submitted.
                viewModel.submitInsertParagraph(inputText.trim(), contextLength)
            } else {
                viewModel.submitParagraphRegenerate(inputText.trim(), contextLength)
            }
        },
        enabled = !viewModel.isParagraphRegenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        // While generating, a small spinner and the "生成中..." label replace the idle label. The
        // button stays disabled until the flag clears.
        if (viewModel.isParagraphRegenerating) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text = if (viewModel.isParagraphRegenerating) "生成中..." else "智能生成")
    }
}

@Composable
private fun ParagraphRegenerateDialogDismissButton(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    // Cancel is disabled while generation runs, so this button cannot close the dialog
    // mid-request.
    TextButton(
        onClick = onDismiss,
        enabled = !viewModel.isParagraphRegenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        Text("取消")
    }
}
