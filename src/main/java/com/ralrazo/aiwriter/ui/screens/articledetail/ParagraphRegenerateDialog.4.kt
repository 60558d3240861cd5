package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.util.SettingsManager

/**
 * Edits longer than this are dropped whole, not truncated, so a paste that would pass 1000
 * characters leaves the current text unchanged.
 */
private const val MAX_USER_INPUT_LENGTH = 1000

// -- Floating sheet --

// Collapses the floating sheet back into the dialog
private fun collapseSheet(
    keyboardController: SoftwareKeyboardController?,
    isExpanded: MutableState<Boolean>,
) {
    // The keyboard is hidden as well, so it does not stay open once the sheet collapses.
    keyboardController?.hide()
    isExpanded.value = false
}

// Two inward-pointing corner marks for the collapse button
private fun drawCollapseMarks(markColor: Color, scope: DrawScope) {
    // These dp-to-px conversions need the DrawScope's density, so they run inside the scope.
    val markStroke = scope.run { 1.8.dp.toPx() }
    val markLen = with(scope) { 4.8.dp.toPx() }
    // The two corners sit at (5.7, 4.3) dp and (4.3, 5.7) dp, each 0.7 dp off a 5 dp centre, with
    // 4.8 dp arms pointing away from each other.
    val topX = scope.run { 5.7.dp.toPx() }
    val topY = scope.run { 4.3.dp.toPx() }
    scope.drawLine(markColor, Offset(topX, topY), Offset(topX + markLen, topY), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(topX, topY), Offset(topX, topY - markLen), strokeWidth = markStroke)
    val bottomX = scope.run { 4.3.dp.toPx() }
    val bottomY = scope.run { 5.7.dp.toPx() }
    scope.drawLine(markColor, Offset(bottomX, bottomY), Offset(bottomX - markLen, bottomY), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(bottomX, bottomY), Offset(bottomX, bottomY + markLen), strokeWidth = markStroke)
}

private fun recordFieldHeight(fieldHeight: MutableState<Int>, size: IntSize) {
    fieldHeight.value = size.height
}

// Input longer than the limit is ignored
private fun updateUserInput(userInput: MutableState<String>, value: String) {
    // Uses <= so exactly 1000 characters is still accepted.
    if (value.length <= MAX_USER_INPUT_LENGTH) {
        userInput.value = value
    }
}

private fun updateInputFieldHeight(inputFieldHeight: MutableState<Int>, height: Int) {
    inputFieldHeight.value = height
}

private fun updateTextFieldFocused(textFieldFocused: MutableState<Boolean>, focused: Boolean) {
    textFieldFocused.value = focused
}

// Hides the insert-paragraph hint and remembers that it was dismissed
private fun dismissInsertParagraphHint(hintShown: MutableState<Boolean>) {
    hintShown.value = false
    SettingsManager.insertParagraphHintDismissed = true
}

// Dismissing is ignored while a paragraph is being regenerated
private fun dismissUnlessRegenerating(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    if (!viewModel.isParagraphRegenerating) {
        onDismiss()
    }
}

// -- Collapsed state --

@Composable
private fun ParagraphRegenerateContent(
    paragraphText: String,
    viewModel: ArticleDetailViewModel,
    keyboardController: SoftwareKeyboardController?,
    isExpanded: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paragraphText,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !viewModel.isParagraphRegenerating,
                ) {
                    keyboardController?.hide()
                    isExpanded.value = true
                },
            contentAlignment = Alignment.Center,
        ) {
            val markColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            // A 10 dp drawing inside the 28 dp box gives a tap target larger than the icon.
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCornerMarks(markColor, this)
            }
        }
    }
}

// Two outward-pointing corner marks for the expand button
private fun drawCornerMarks(markColor: Color, scope: DrawScope) {
    val markStroke = scope.run { 1.5.dp.toPx() }
    val markLen = with(scope) { 4.8.dp.toPx() }
    // On a 10 dp canvas the top-right arms run from x = 10 dp to 5.2 dp and down to y = 4.8 dp.
    val topX = scope.size.width - markLen
    scope.drawLine(markColor, Offset(scope.size.width, 0f), Offset(topX, 0f), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(scope.size.width, 0f), Offset(scope.size.width, markLen), strokeWidth = markStroke)
    // The bottom-left corner is inset 3 dp, at (3, 7) dp on a 10 dp canvas.
    val bx = scope.run { 3.dp.toPx() }
    val bb = scope.size.height - scope.run { 3.dp.toPx() }
    scope.drawLine(markColor, Offset(bx, bb), Offset(bx + markLen, bb), strokeWidth = markStroke)
    scope.drawLine(markColor, Offset(bx, bb), Offset(bx, bb - markLen), strokeWidth = markStroke)
}
