package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.IntRange

// Text generate dialog: a paragraph text box that highlights a range and reports its
// layout size, plus the confirm and dismiss buttons.

@Composable
private fun BoxWithConstraintsScope.paragraphInlineContextBoxContent(
    measureDensity: androidx.compose.ui.unit.Density,
    lineHeightMultiplier: Float,
    baseParagraphTextStyle: TextStyle,
    text: DetailLineLockedText,
    scrollState: ScrollState,
    selectedRange: IntRange?,
    selectionBgColor: Color,
    onBodyRendered: (Int) -> Unit,
    bodyLayoutResultState: MutableState<TextLayoutResult?>
) {
    // Padding applies on both sides, in pixels to match constraints.maxWidth.
    val hPad = with(measureDensity) { PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx() } * 2
    val rawWidth = (constraints.maxWidth - hPad).toFloat()
    val widthBoost = 1f + rawWidth * 0.005f
    // Unbounded width or a non-positive multiplier leaves the style unscaled; otherwise the factor
    // never drops below 0.1.
    val compressByWidth = if (constraints.hasBoundedWidth && lineHeightMultiplier > 0f) {
        val targetWidth = rawWidth - widthBoost
        (targetWidth / lineHeightMultiplier).coerceAtLeast(0.1f)
    } else {
        1f
    }

    val paragraphTextStyle = baseParagraphTextStyle.copy(
        fontSize = baseParagraphTextStyle.fontSize * compressByWidth,
        lineHeight = baseParagraphTextStyle.lineHeight * compressByWidth,
        letterSpacing = baseParagraphTextStyle.letterSpacing * compressByWidth
    )

    val bodyText = text.text
    val bodyColor = MaterialTheme.colorScheme.onSurface
    val bodyTextAlign = TextAlign.Start
    val bodyModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING)
        .verticalScroll(scrollState)
        .drawBehind(
            remember(selectedRange, text, selectionBgColor) {
                {
                    // The layout is read from state at draw time, so a new layout redraws the
                    // highlight without rebuilding this lambda.
                    val layout = bodyLayoutResultState.value
                    if (layout != null && selectedRange != null) {
                        val textLen = layout.layoutInput.text.length
                        // Offsets are clamped to the laid-out text so getPathForRange only gets
                        // offsets within it.
                        val start = text.mapIndex(selectedRange.first).coerceIn(0, textLen)
                        // last is inclusive, so +1 makes the end exclusive; if mapIndex gives 3
                        // and 5, the path covers offsets 3 until 6. Coercing to start keeps the
                        // end from falling below the start.
                        val endExclusive = (text.mapIndex(selectedRange.last) + 1).coerceIn(start, textLen)
                        // An empty mapped range draws nothing.
                        if (start < endExclusive) {
                            drawPath(
                                path = layout.getPathForRange(start, endExclusive),
                                color = selectionBgColor
                            )
                        }
                    }
                }
            }
        )

    Text(
        text = bodyText,
        modifier = bodyModifier,
        color = bodyColor,
        style = paragraphTextStyle,
        textAlign = bodyTextAlign,
        onTextLayout = remember(onBodyRendered) {
            { layout: androidx.compose.ui.text.TextLayoutResult ->
                bodyLayoutResultState.value = layout
                // The layout is stored before reporting its pixel height, so the highlight already
                // sees it.
                onBodyRendered(layout.size.height)
            }
        }
    )
}

@Composable
private fun TextGenerateDialogConfirmButton(
    viewModel: ArticleDetailViewModel,
    editingPrompt: String,
    count: Int
) {
    // Any mode other than "insert" submits a regenerate.
    val canConfirm = viewModel.textGenerateMode == "insert"
    TextButton(
        onClick = remember(canConfirm, viewModel, editingPrompt, count) {
            {
                // The prompt is trimmed before either submit.
                if (canConfirm) viewModel.submitInsertText(editingPrompt.trim(), count)
                else viewModel.submitRegenerateText(editingPrompt.trim(), count)
            }
        },
        enabled = !viewModel.isTextGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        // While generating, both buttons are disabled and this one shows a spinner.
        if (viewModel.isTextGenerating) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(if (viewModel.isTextGenerating) "生成中..." else "智能生成")
    }
}

@Composable
private fun TextGenerateDialogDismissButton(viewModel: ArticleDetailViewModel, onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        enabled = !viewModel.isTextGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
    ) {
        Text("取消")
    }
}
