package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.util.SettingsManager

// Draws L-shaped corner marks: one at the top-right edge and one inset at the bottom-left.
internal fun DrawScope.drawCornerAccent(color: Color) {
    // For example, at density 2 on a 100×40 px area the stroke is 3 px, each arm is 9.6 px and the
    // inset is 6 px, so the bottom-left corner lands at (6, 34).
    val stroke = 1.5f.dp.toPx()
    val len = 4.8f.dp.toPx()
    val inset = 3.dp.toPx()
    val w = size.width
    val h = size.height

    // The top-right corner sits exactly on the bounds, so half of each stroke's width lies outside
    // the drawing area.
    drawLine(color, Offset(w, 0f), Offset(w - len, 0f), strokeWidth = stroke)
    drawLine(color, Offset(w, 0f), Offset(w, len), strokeWidth = stroke)

    drawLine(color, Offset(inset, h - inset), Offset(inset + len, h - inset), strokeWidth = stroke)
    drawLine(color, Offset(inset, h - inset), Offset(inset, h - inset - len), strokeWidth = stroke)
}

@Composable
internal fun VoiceInputHintOverlay(
    model: RecentGeneratedViewModel,
    materialPickerVisible: MutableState<Boolean>,
    voiceHintVisible: MutableState<Boolean>,
) {
    // Later Box children draw on top, so the hint bar overlays the disabled body at its top-start.
    // Dismissing the hint also records the dismissal in SettingsManager.
    Box {
        FreeWritingDialogBody(
            model = model,
            enabled = false,
            onOpenPicker = {
                model.openFreeWritingMaterialPicker()
                setMaterialPickerVisible(materialPickerVisible, true)
            }
        )

        // 语音提示条
        FloatingHintBar(
            visible = isVoiceHintVisible(voiceHintVisible),
            text = "搭配语音输入法，写作更高效",
            onDismiss = {
                setVoiceHintVisible(voiceHintVisible, false)
                SettingsManager.voiceInputHintDismissed = true
            },
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}

@Composable
internal fun FreeWritingDialogConfirmSlot(
    model: RecentGeneratedViewModel,
    onConfirm: () -> Unit,
) {
    FreeWritingDialogConfirmButtons(model, onConfirm)
}

@Composable
internal fun FreeWritingDialogDismissSlot(
    model: RecentGeneratedViewModel,
    onDismiss: () -> Unit,
) {
    FreeWritingDialogDismissButton(model, onDismiss)
}

internal fun closeFreeWritingDialog(
    model: RecentGeneratedViewModel,
    dialogVisible: MutableState<Boolean>,
) {
    // Unlike hideFreeWritingDialog, this also tells the model the dialog was dismissed. The local
    // flag is cleared first.
    setFreeWritingDialogVisible(dialogVisible, false)
    model.dismissFreeWritingDialog()
}

internal fun hideFreeWritingDialog(dialogVisible: MutableState<Boolean>) {
    setFreeWritingDialogVisible(dialogVisible, false)
}

internal fun hideMaterialPicker(materialPickerVisible: MutableState<Boolean>) {
    setMaterialPickerVisible(materialPickerVisible, false)
}

internal fun consumeMaterialPickerResult(model: RecentGeneratedViewModel) {
    model.consumeFreeWritingMaterialPickerResult()
}

internal fun dismissEssayPicker(model: RecentGeneratedViewModel) {
    model.dismissEssayPicker()
}

internal fun confirmEssayPick(
    model: RecentGeneratedViewModel,
    selectedIds: List<String>,
    selectedTitles: List<String>,
    extraText: String?,
    flag: Boolean,
) {
    model.onEssayPickerConfirm(
        selectedIds,
        selectedTitles,
        extraText,
        flag,
    )
}

internal fun runEssayPickerAction(
    essayPickerVisible: MutableState<Boolean>,
    action: () -> Unit,
) {
    setEssayPickerVisible(essayPickerVisible, false)
    // The picker flag is cleared before the action runs, so the picker is hidden even if the
    // action throws.
    action()
}

internal fun hideEssayPicker(essayPickerVisible: MutableState<Boolean>) {
    setEssayPickerVisible(essayPickerVisible, false)
}
