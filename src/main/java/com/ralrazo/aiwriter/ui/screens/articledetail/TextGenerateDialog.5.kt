package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

@Composable
private fun TextGenerateDialogBody(
    model: ArticleDetailViewModel,
    bodyHorizontalPadding: Dp,
    maxDialogHeightPx: Int = 0,
    currentSplitText: String,
    onSplitTextChange: (String) -> Unit,
    currentSplitStyle: Int,
    onStyleSelect: (Int) -> Unit,
    isPromptExpanded: Boolean,
    onTogglePrompt: (Boolean) -> Unit,
    isCompact: Boolean,
) {
    val isInsert = model.textGenerateMode == "insert"
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    // Compact sizes scale with the screen. On an 800dp screen the prompt is 280dp expanded and
    // 200dp collapsed.
    val expandedPromptHeight = if (isCompact) screenHeight * 0.35f else 253.dp
    val expandedPromptMaxLines = if (isCompact) 16 else 11
    val collapsedPromptHeight = if (isCompact) screenHeight * 0.25f else 173.dp
    val collapsedPromptMaxLines = if (isCompact) 12 else 6
    val promptHeight = if (isPromptExpanded) expandedPromptHeight else collapsedPromptHeight
    val promptMaxLines = if (isPromptExpanded) expandedPromptMaxLines else collapsedPromptMaxLines

    var titleHeightPx by remember { mutableStateOf(0) }
    var sectionHeightPx by remember { mutableStateOf(0) }
    var contextHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    // Let the context box grow into the space the other sections leave free in the dialog
    var adaptiveContextHeight = if (isCompact) screenHeight * 0.3f else 208.dp
    // All four sizes stay 0 until the first layout pass reports them, and maxDialogHeightPx
    // defaults to 0, so until then the context box keeps its fixed default height. The
    // onSizeChanged updates recompose this body with real values.
    if (maxDialogHeightPx > 0 && titleHeightPx > 0 && sectionHeightPx > 0 && contextHeightPx > 0) {
        val baseContextHeightPx = with(density) { adaptiveContextHeight.roundToPx() }
        val contextNaturalPx = contextHeightPx + with(density) { CONTEXT_BOX_PADDING.roundToPx() } * 2
        val availableForContext = (maxDialogHeightPx - titleHeightPx - sectionHeightPx).coerceAtLeast(0)
        if (contextNaturalPx > baseContextHeightPx && availableForContext > baseContextHeightPx) {
            // The box only grows, never shrinks: it takes its full content height, capped one dp
            // short of the leftover space. With density 2, max 1400px, title 50px, sections 600px
            // and content 900px, the space left is 750px, so the height becomes min(900, 748) =
            // 748px, or 374dp.
            adaptiveContextHeight = with(density) { minOf(contextNaturalPx, availableForContext - 1.dp.roundToPx()).toDp() }
        }
    }

    // The body scrolls, so nothing is cut off when the sections together are taller than the
    // dialog.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 4dp spacer is inside this wrapper so the title height counts it when the context
        // space is worked out.
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { titleHeightPx = it.height }) {
            Text(
                text = if (isInsert) "插入位置：" else "选中文本：",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
        ParagraphInlineContextBox(
            paragraphText = model.textGenerateParagraphText,
            isInsert = isInsert,
            cursorOffset = model.textGenerateCursorOffset,
            selStart = model.textGenerateSelectionStart,
            selEnd = model.textGenerateSelectionEnd,
            horizontalPadding = bodyHorizontalPadding,
            maxHeight = adaptiveContextHeight,
            onContextHeightMeasured = { contextHeightPx = it },
        )

        // This height includes the prompt field, so expanding the prompt cuts the space left for
        // the context box above.
        Column(modifier = Modifier.fillMaxWidth().onSizeChanged { sectionHeightPx = it.height }) {
        Spacer(modifier = Modifier.height(4.dp))
        StyleTendencySection(
            selectedStyle = currentSplitStyle,
            onStyleSelect = onStyleSelect,
            enabled = !model.isTextGenerating,
        )
        FullscreenableTextField(
            value = currentSplitText,
            onValueChange = onSplitTextChange,
            placeholder = "生成要求",
            modifier = Modifier.fillMaxWidth().height(promptHeight),
            enabled = !model.isTextGenerating,
            maxChars = 1000,
            maxLines = promptMaxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingText = {
                Text(text = "${currentSplitText.length}/1000")
            },
            trailingExtra = {
                IconButton(
                    onClick = { onTogglePrompt(!isPromptExpanded) },
                    enabled = !model.isTextGenerating,
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = if (isPromptExpanded) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = if (isPromptExpanded) "收缩" else "展开",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
        )
        } // end Column (section + prompt measurement wrapper)
    }
}
