package com.ralrazo.aiwriter.ui.screens.recent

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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.util.SettingsManager

private val iconSize = 28.dp

private fun hideKeyboardAndExpand(
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    // With a null controller only the expanded state changes.
    controller?.hide()
    setExpanded(mutState, true)
}

private fun hideKeyboardAndCollapse(
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    controller?.hide()
    setExpanded(mutState, false)
}

// Two L-shaped corners facing the centre of the canvas, forming a collapse icon.
private fun drawCollapseIcon(color: Color, scope: DrawScope) {
    with(scope) {
        val stroke = 1.8.dp.toPx()
        val arm = 4.8.dp.toPx()
        val far = 5.7.dp.toPx()
        val near = 4.3.dp.toPx()
        // Corner at (far, near) = (5.7dp, 4.3dp): one arm runs right to 10.5dp, the other up to
        // -0.5dp, just past the top edge.
        drawLine(color, Offset(far, near), Offset(far + arm, near), strokeWidth = stroke)
        drawLine(color, Offset(far, near), Offset(far, near - arm), strokeWidth = stroke)
        // Mirror corner at (4.3dp, 5.7dp): arms run left to -0.5dp and down to 10.5dp.
        drawLine(color, Offset(near, far), Offset(near - arm, far), strokeWidth = stroke)
        drawLine(color, Offset(near, far), Offset(near, far + arm), strokeWidth = stroke)
    }
}

private fun updateHeightFromCoords(
    density: Density,
    mutState: MutableState<Dp>,
    coords: LayoutCoordinates,
) {
    // A zero height is skipped so an unmeasured or empty layout never overwrites the last stored
    // height.
    if (coords.size.height > 0) {
        setHeight(mutState, with(density) { coords.size.height.toDp() })
    }
}

@Composable
private fun FreeWritingTitleRow(
    viewModel: RecentGeneratedViewModel,
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "生成文章",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Box(
            modifier = Modifier
                .size(iconSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !viewModel.isFreeWritingGenerating,
                    onClick = { hideKeyboardAndExpand(controller, mutState) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            val hintColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            Canvas(modifier = Modifier.size(10.dp)) {
                drawHintDot(hintColor, this)
            }
        }
    }

}

private fun openMaterialPicker(
    viewModel: RecentGeneratedViewModel,
    mutState: MutableState<Boolean>,
) {
    // The view model is told first, then the local flag shows the picker.
    viewModel.openFreeWritingMaterialPicker()
    setPickerVisible(mutState, true)
}

private fun dismissVoiceHint(
    mutState: MutableState<Boolean>,
) {
    setHintVisible(mutState, false)
    // The dismissal is also saved through SettingsManager, not only in this state.
    SettingsManager.setVoiceInputHintDismissed(true)
}
