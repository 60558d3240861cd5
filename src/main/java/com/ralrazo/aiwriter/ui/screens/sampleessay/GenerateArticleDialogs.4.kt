package com.ralrazo.aiwriter.ui.screens.sampleessay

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
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.util.SettingsManager

// Click handlers, a small canvas drawing helper, a measuring helper and the header row of the
// article dialog. The header's icon is drawn by drawBadgeIcon(color: Color, canvas: DrawScope).
@Composable
internal fun GenerateArticleHeader(
    uiViewModel: SampleEssayViewModel,
    keyboardController: SoftwareKeyboardController?,
    showSettingsSheet: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "生成文章",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // Remembered so the same interaction source is kept across recompositions.
        val settingsSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(
                    interactionSource = settingsSource,
                    indication = null,
                    enabled = !uiViewModel.isGenerating
                ) {
                    // The keyboard is hidden before the sheet is shown, so the two do not overlap.
                    keyboardController?.hide()
                    showSettingsSheet.value = true
                },
            contentAlignment = Alignment.Center
        ) {
            val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            Canvas(
                modifier = Modifier.size(10.dp)
            ) {
                drawBadgeIcon(color, this)
            }
        }
    }
}

internal fun hideKeyboardThenClose(keyboardController: SoftwareKeyboardController?, showSettingsSheet: MutableState<Boolean>) {
    keyboardController?.hide()
    showSettingsSheet.value = false
}

/**
 * Draws two L-shaped corner strokes of equal length, mirrored about the diagonal. The first starts
 * at (5.7dp, 4.3dp) and runs right and up; the second starts at (4.3dp, 5.7dp) and runs left and
 * down.
 */
internal fun drawSparkIcon(color: Color, drawScope: DrawScope) {
    val lineW = with(drawScope) { 1.8f.dp.toPx() }
    val len = with(drawScope) { 4.8f.dp.toPx() }
    val sx = with(drawScope) { 5.7f.dp.toPx() }
    val sy = with(drawScope) { 4.3f.dp.toPx() }
    drawScope.drawLine(
        color = color,
        start = Offset(sx, sy),
        end = Offset(sx + len, sy),
        strokeWidth = lineW
    )
    drawScope.drawLine(
        color = color,
        start = Offset(sx, sy),
        end = Offset(sx, sy - len),
        strokeWidth = lineW
    )
    val sx2 = with(drawScope) { 4.3f.dp.toPx() }
    val sy2 = with(drawScope) { 5.7f.dp.toPx() }
    drawScope.drawLine(
        color = color,
        start = Offset(sx2, sy2),
        end = Offset(sx2 - len, sy2),
        strokeWidth = lineW
    )
    drawScope.drawLine(
        color = color,
        start = Offset(sx2, sy2),
        end = Offset(sx2, sy2 + len),
        strokeWidth = lineW
    )
}

internal fun openPickerAndShow(uiViewModel: SampleEssayViewModel, showPickerSheet: MutableState<Boolean>) {
    // The view model is told first, then the sheet is made visible.
    uiViewModel.openMaterialPicker()
    showPickerSheet.value = true
}

internal fun dismissVoiceHint(hintVisible: MutableState<Boolean>) {
    hintVisible.value = false
    // Also records the dismissal in SettingsManager, beyond hiding the hint in this state.
    SettingsManager.setVoiceInputHintDismissed(true)
}

/**
 * Zero height means layout has not measured the node yet, so a zero is skipped rather than
 * overwriting the last stored height. The Dp is stored as a plain Float: 96 px at density 2.0
 * becomes 48f.
 */
internal fun measureHeightToDp(layoutCoordinates: LayoutCoordinates, density: Density, popupTriggerHeightDp: MutableState<Float>) {
    if (layoutCoordinates.size.height > 0) {
        popupTriggerHeightDp.value = with(density) { layoutCoordinates.size.height.toDp() }.value
    }
}
