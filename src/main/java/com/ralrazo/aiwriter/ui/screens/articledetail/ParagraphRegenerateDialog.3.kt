package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar

// Content of the regenerate dialog: the title row with its close control, the animated
// spacing, the body with its hint bar, and the row of dismiss and confirm buttons.
@Composable
private fun ParagraphRegenerateDialogContent(
    model: ArticleDetailViewModel,
    bodyHeightDp: Dp,
    keyboardInset: Dp,
    bottomInset: Dp,
    scale: Float,
    keyboardController: SoftwareKeyboardController?,
    dialogVisible: MutableState<Boolean>,
    onDismiss: () -> Unit,
    title: String,
    input: MutableState<String>,
    smartEnabled: Boolean,
    countText: MutableState<Int>,
    showSmartHint: MutableState<Boolean>,
    useVoice: MutableState<Boolean>
) {
    val horizontalPadding = 12.dp
    // The bottom padding adds the keyboard inset to the bottom inset so the buttons stay above
    // both.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = keyboardInset + bottomInset)
            .padding(horizontal = horizontalPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )
            // The close control hides the keyboard before hiding the dialog. It clears
            // dialogVisible directly instead of calling onDismiss, and shows no ripple because
            // indication is null.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            keyboardController?.hide()
                            dialogVisible.value = false
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                val closeIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(
                    modifier = Modifier.size(10.dp),
                    onDraw = {
                        val stroke = 2.dp.toPx()
                        drawLine(
                            color = closeIconColor,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, size.height),
                            strokeWidth = stroke
                        )
                        drawLine(
                            color = closeIconColor,
                            start = Offset(size.width, 0f),
                            end = Offset(0f, size.height),
                            strokeWidth = stroke
                        )
                    }
                )
            }
        }

        // Uses the same condition as the hint bar's visibility, so the gap widens to 24dp exactly
        // while the bar shows and returns to 8dp when it is dismissed.
        val dynamicSpacing by animateDpAsState(
            targetValue = if (smartEnabled && showSmartHint.value) 24.dp else 8.dp,
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(dynamicSpacing))
        // Holds the measured width in pixels, not dp. It is 0 until the first layout pass, so the
        // body's first composition sees a width of 0.
        val dialogContentWidth = remember { mutableStateOf(0) }
        // weight(1f) gives the body all the height left after the title row, the spacers and the
        // button row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { dialogContentWidth.value = it.width },
            contentAlignment = Alignment.TopStart
        ) {
            ParagraphRegenerateDialogBody(
                model = model,
                allowPromptEdit = true,
                smartEnabled = smartEnabled,
                bodyHeightDp = bodyHeightDp,
                renderWidth = dialogContentWidth.value,
                input = input.value,
                onInputChange = { input.value = it },
                countText = countText.value,
                onCountTextChange = { countText.value = it },
                useVoice = useVoice.value,
                onUseVoiceChange = { useVoice.value = it }
            )
            // Declared after the body so it draws over the body's top-start corner. Dismissing it
            // clears showSmartHint, which also shrinks the spacing above.
            FloatingHintBar(
                visible = smartEnabled && showSmartHint.value,
                text = "试试不填写生成要求，直接智能生成",
                onDismiss = { showSmartHint.value = false },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Modifier.padding rejects negative values, so scale must be at least 1. At scale 1 the
        // end padding is 0; at scale 1.5 it is 12dp × 0.5 = 6dp, and the button gap grows from 8dp
        // to 12dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = horizontalPadding * (scale - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * scale, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphRegenerateDialogDismissButton(model = model, onDismiss = onDismiss)
            ParagraphRegenerateDialogConfirmButton(
                model = model,
                input = input.value,
                countText = countText.value
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}
