package com.ralrazo.aiwriter.ui.screens.recent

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar

// Main column of the free-writing dialog: title row, indicator, hint bar and action buttons.
@Composable
internal fun freeWritingDialogContent(bottomInset: Float,
                                      footerOffset: Float,
                                      buttonScale: Float,
                                      controller: SoftwareKeyboardController?,
                                      titleTapCount: MutableState<Int>,
                                      showHint: MutableState<Boolean>,
                                      model: RecentGeneratedViewModel,
                                      isGenerating: MutableState<Boolean>,
                                      onDismiss: () -> Unit,
                                      onConfirm: () -> Unit) {
    // Both floats are summed and read as dp, so bottomInset 40 plus footerOffset 16 gives 56.dp of
    // bottom padding.
    Column(modifier = Modifier.fillMaxSize().padding(bottom = (bottomInset + footerOffset).dp)
            .padding(horizontal = 12.dp, vertical = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("生成文章", style = MaterialTheme.typography.titleMedium)
            val interactionSource = remember { MutableInteractionSource() }
            // A 28.dp tap target around a 10.dp dot, with the ripple disabled by indication =
            // null.
            Box(
                modifier = Modifier.size(28.dp).clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // The keyboard controller and tap counter are passed through to onTitleTap.
                    onTitleTap(controller, titleTapCount)
                },
                contentAlignment = Alignment.Center
            ) {
                val dotColor =
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(modifier = Modifier.size(10.dp), onDraw = {
                    drawIndicator(dotColor)
                })
            }
        }
        // Gap animates between 8.dp and 24.dp over 250 ms as the hint shows or hides, so the body
        // shifts down smoothly.
        val spaceHeight by animateDpAsState(
            targetValue = (if (isHintVisible(showHint)) 24.dp else 8.dp),
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(spaceHeight))
        // weight(1f) gives the body all leftover height, which keeps the button row at the bottom.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            FreeWritingDialogBody(
                model = model,
                interactive = true,
                onGenerate = { onGenerate(model, isGenerating) })
            // Declared after the body in the same Box, so the hint bar draws over the body's top
            // edge.
            val isHintVisible = isHintVisible(showHint)
            FloatingHintBar(
                visible = isHintVisible,
                hint = "搭配语音输入法，写作更高效",
                onDismiss = { toggleHint(showHint) },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // End padding and gap grow with buttonScale: at 1.0 the padding is 0 and the gap 8.dp; at
        // 1.5 the padding is 6.dp and the gap 12.dp.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = (12.dp * (buttonScale - 1f))),
            horizontalArrangement = Arrangement.spacedBy((8.dp * buttonScale), Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FreeWritingDialogDismissButton(model, onDismiss)
            FreeWritingDialogConfirmButtons(model, onConfirm)
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}
