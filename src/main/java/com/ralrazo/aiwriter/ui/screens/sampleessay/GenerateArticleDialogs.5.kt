package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.util.SettingsManager

// Draws short corner marks at the top-right and bottom-left corners.
private fun DrawScope.drawCornerMarks(color: Color) {
    val strokeWidth = 1.5.dp.toPx()
    val markLength = 4.8.dp.toPx()
    drawLine(color, Offset(size.width, 0f), Offset(size.width - markLength, 0f), strokeWidth)
    drawLine(color, Offset(size.width, 0f), Offset(size.width, markLength), strokeWidth)
    val inset = 3.dp.toPx()
    val left = inset
    // Only the bottom-left marks are inset, 3dp from the left and bottom edges. The top-right
    // marks start exactly at the corner, each 4.8dp long.
    val bottom = size.height - 3.dp.toPx()
    drawLine(color, Offset(left, bottom), Offset(left + markLength, bottom), strokeWidth)
    drawLine(color, Offset(left, bottom), Offset(left, bottom - markLength), strokeWidth)
}

@Composable
private fun ConfirmButtonsContent(model: SampleEssayViewModel) {
        GenerateArticleDialogConfirmButtons(model)
}

@Composable
private fun DismissButtonContent(
    model: SampleEssayViewModel,
    onDismiss: () -> Unit
) {
        GenerateArticleDialogDismissButton(model, onDismiss)
}

@Composable
private fun GenerateArticleHintBox(
    model: SampleEssayViewModel,
    showPicker: MutableState<Boolean>,
    hintVisible: MutableState<Boolean>
) {
    // 用 Box 包住一个占位容器，让 FloatingHintBar 用 Modifier.align(...) 走 Box 作用域的 align 重载
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // Keyed on model, so a new model gets a fresh lambda. The picker is opened on the model
        // before the local flag shows it.
        val onCaretButtonClick = remember(model) { { model.openMaterialPicker(); showPicker.value = true } }
        GenerateArticleDialogBody(
            model,
            false,
            onCaretButtonClick
        )
        // With no keys, the same lambda is kept across recompositions. Dismissing both hides the
        // bar and records the dismissal through SettingsManager.
        val dismiss = remember { { hintVisible.value = false; SettingsManager.setVoiceInputHintDismissed(true) } }
        FloatingHintBar(
            visible = hintVisible.value,
            text = "搭配语音输入法，写作更高效",
            onDismiss = dismiss,
            modifier = Modifier.align(Alignment.TopStart)
        )
    }
}

private fun onGenerateDismiss(
    model: SampleEssayViewModel,
    showDialog: MutableState<Boolean>
) {
    // The local flag is cleared first, then the model is told the dialog was dismissed.
    showDialog.value = false
            model.dismissGenerateDialog()
}

private fun hideGenerateDialog(
    showDialog: MutableState<Boolean>
) {
    showDialog.value = false
}

private fun hidePicker(
    showPicker: MutableState<Boolean>
) {
    showPicker.value = false
}

private fun consumePickerResult(
    model: SampleEssayViewModel
) {
    model.consumeMaterialPickerResult()
}

private fun confirmAndRun(
    applyBlock: () -> Unit,
    showConfirm: MutableState<Boolean>
) {
    // The dialog is hidden before the block runs, so it stays closed even if applyBlock throws.
    showConfirm.value = false
    applyBlock()
}

private fun hideConfirm(
    showConfirm: MutableState<Boolean>
) {
    showConfirm.value = false
}
