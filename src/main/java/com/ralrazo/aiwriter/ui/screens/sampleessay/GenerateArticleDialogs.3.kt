package com.ralrazo.aiwriter.ui.screens.sampleessay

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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar

// Content of the generate-article dialog: the title row with its icon, the animated spacer,
// the body with the floating hint bar and the button row.
@Composable
private fun generateArticleDialogContent(
    bottomPadding: Dp,
    imeBottomPadding: Dp,
    actionSpacingBoost: Float,
    keyboardController: SoftwareKeyboardController?,
    isKeyboardOpen: MutableState<Boolean>,
    hintVisible: MutableState<Boolean>,
    viewModel: SampleEssayViewModel,
    isContentClicked: MutableState<Boolean>,
    onDismissRequest: () -> Unit
) {
    // The bottom padding adds the IME inset to bottomPadding, so the whole column, buttons
    // included, lifts above the open keyboard before the inner 12/16 dp padding applies.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = bottomPadding + imeBottomPadding)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "生成文章", style = MaterialTheme.typography.titleMedium)
            // Remembered so the same source survives recomposition. With indication set to null,
            // the icon shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { titleIconClick(keyboardController, isKeyboardOpen) }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The color is read here because MaterialTheme is only readable in composition,
                // not inside the Canvas draw lambda.
                val dotColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(modifier = Modifier.size(10.dp)) {
                    drawTitleIcon(dotColor, this)
                }
            }
        }

        val animatedSpacerHeight by animateDpAsState(
            targetValue = if (hintVisible.value) 24.dp else 8.dp,
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(animatedSpacerHeight))

        // weight(1f) gives the body all height left over, which keeps the button row pinned to the
        // bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            GenerateArticleDialogBody(
                viewModel,
                true,
                { onBodyClick(viewModel, isContentClicked) }
            )
            // Declared after the body, so the Box draws the hint bar on top of it.
            FloatingHintBar(
                hintVisible.value,
                "搭配语音输入法，写作更高效",
                { hideHint(hintVisible) },
                Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // End padding and button spacing scale with actionSpacingBoost
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp * (actionSpacingBoost - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * actionSpacingBoost, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // actionSpacingBoost must be at least 1, because Compose rejects negative padding. At
            // 1.5 the row gets 6 dp end padding and 12 dp between buttons. At 1.0 the end padding
            // is 0.
            GenerateArticleDialogDismissButton(viewModel, onDismissRequest)
            GenerateArticleDialogConfirmButtons(viewModel)
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}
