package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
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
private fun ParagraphRegenerateDialogBody(
    model: ArticleDetailViewModel,
    isFullscreen: Boolean,
    isInsertMode: Boolean,
    nonFocusParaMaxHeight: Dp,
    availableHeightPx: Int = 0,
    instruction: String,
    onInstructionChange: (String) -> Unit,
    styleTendency: Int,
    onStyleTendencyChange: (Int) -> Unit,
    isInputExpanded: Boolean,
    onInputExpandedChange: (Boolean) -> Unit
) {
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    val density = LocalDensity.current
    // This is a var because full-screen regenerate mode may enlarge it below.
    var viewportHeightDp = if (isFullscreen) screenHeightDp * 0.3f else 208.dp
    // These heights start at 0 and are filled in by onSizeChanged after the first layout. The
    // growth check waits until they are non-zero, and each update recomposes and reruns the check.
    var labelHeightPx by remember { mutableStateOf(0) }
    var inputSectionHeightPx by remember { mutableStateOf(0) }
    var contextContentHeightPx by remember { mutableStateOf(0) }
    // In full-screen regenerate mode the context box may grow to fit its content,
    // as far as the space left between the label and the input section allows.
    if (isFullscreen && !isInsertMode && availableHeightPx > 0 && labelHeightPx > 0 && inputSectionHeightPx > 0) {
        with(density) {
            val viewportPx = viewportHeightDp.roundToPx()
            // Measured content height plus twice CONTEXT_BOX_PADDING gives the box height needed
            // to show the content without scrolling.
            val required = contextContentHeightPx + CONTEXT_BOX_PADDING.roundToPx() * 2
            // Clamped so that label and input taller than the available height yield 0, not a
            // negative space.
            val availableSpacePx = (availableHeightPx - labelHeightPx - inputSectionHeightPx).coerceAtLeast(0)
            if (required > viewportPx && availableSpacePx > viewportPx) {
                // Grow the box to fit its content, but never past the space left. Example at
                // density 2: a 208dp box is 416px; 600px of content needs 600 + 16*2 = 632px. With
                // 1400 - 40 - 500 = 860px available, the box becomes min(632, 860 - 2) = 632px, or
                // 316dp. The 1dp kept back leaves a small margin under the available space.
                viewportHeightDp = minOf(required, availableSpacePx - 1.dp.roundToPx()).toDp()
            }
        }
    }
    val contextScrollModifier = if (isFullscreen) Modifier.fillMaxWidth() else Modifier
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.then(contextScrollModifier).verticalScroll(scrollState)
    ) {
        // ----- 1. Context of the paragraph being regenerated -----
        if (!isInsertMode) {
            val targetLabel = "当前段落："
            Column(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { labelHeightPx = it.height }
            ) {
                Text(
                    text = targetLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
            }
            // Only this box reports its content height. Insert mode never grows the box, so the
            // insert-mode box takes no callback.
            ParagraphContextBox(
                model.paragraphRegenerateAllTexts,
                model.paragraphRegenerateCurrentIndex,
                -1,
                model.paragraphRegenerateCurrentIndex,
                viewportHeightDp,
                nonFocusParaMaxHeight,
                { contextContentHeightPx = it }
            )
        }

        // ----- 2. Context around the insert position -----
        if (isInsertMode) {
            // Shares labelHeightPx with the regenerate label. Only one of the two labels is
            // composed at a time.
            Column(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { labelHeightPx = it.height }
            ) {
                Text(
                    text = "插入位置：",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
            }
            ParagraphContextBox(
                model.paragraphRegenerateAllTexts,
                model.insertFocusParagraphIndex,
                model.insertParagraphPosition,
                model.insertParagraphPosition,
                viewportHeightDp,
                nonFocusParaMaxHeight
            )
        }

        // ----- 3. Style tendency + instruction input -----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { inputSectionHeightPx = it.height }
        ) {
            Spacer(Modifier.height(4.dp))
            StyleTendencySection(
                styleTendency,
                onStyleTendencyChange,
                !model.isParagraphRegenerating
            )

            val bodyInputHeight = when {
                isFullscreen && isInputExpanded -> screenHeightDp * 0.35f
                isFullscreen -> screenHeightDp * 0.25f
                isInputExpanded -> 253.dp
                else -> 173.dp
            }
            // Line limits follow the same four cases as bodyInputHeight above.
            val maxLinesForBodyInput = if (isFullscreen && isInputExpanded) 16
                else if (isFullscreen) 12
                else if (isInputExpanded) 11
                else 6
            FullscreenableTextField(
                instruction,
                onInstructionChange,
                "生成要求",
                Modifier
                    .fillMaxWidth()
                    .height(bodyInputHeight),
                !model.isParagraphRegenerating,
                1000,
                maxLinesForBodyInput,
                textStyle = MaterialTheme.typography.bodyMedium,
                appliedColors = dialogTextFieldColors(),
                supportingText = {
                    Text(
                        text = "${instruction.length}/1000",
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                overlay = {
                    // Toggles between the compact and the expanded input height
                    IconButton(
                        onClick = { onInputExpandedChange(!isInputExpanded) },
                        enabled = !model.isParagraphRegenerating,
                        modifier = Modifier.align(Alignment.BottomEnd)
                    ) {
                        Icon(
                            imageVector = if (isInputExpanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                            contentDescription = null
                        )
                    }
                },
            )
        }
    }
}

/**
 * Counted twice in the required height when deciding whether the context box should grow.
 */
private val CONTEXT_BOX_PADDING = 8.dp
