package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.util.SettingsManager

private const val TEXT_GENERATE_MAX_LENGTH = 1000

@Composable
private fun TextGenerateDialogTitleRow(
    title: String,
    model: ArticleDetailViewModel,
    keyboard: SoftwareKeyboardController?,
    isEditorFocused: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        DialogMaximizeButton(
            !model.isTextGenerating,
            remember(keyboard) {
                {
                    keyboard?.hide()
                    isEditorFocused.value = true
                }
            }
        )
    }
}

@Composable
private fun TextGenerateDialogHintLayer(
    model: ArticleDetailViewModel,
    intensity: Float,
    currentText: MutableState<String>,
    currentHeight: MutableState<Int>,
    isMaximized: MutableState<Boolean>,
    isHintVisible: MutableState<Boolean>
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        TextGenerateDialogBody(
            model = model,
            intensity = intensity,
            initialText = currentText.value,
            onTextChanged = remember(currentText) {
                { newText: String -> onTextChanged(currentText, newText) }
            },
            currentHeight = currentHeight.value,
            onHeightChanged = remember(currentHeight) {
                { newHeightPx: Int -> onHeightChanged(currentHeight, newHeightPx) }
            },
            isMaximized = isMaximized.value,
            onMaximizedChanged = remember(isMaximized) {
                { maximized: Boolean -> onMaximizedChanged(isMaximized, maximized) }
            },
            isFullScreen = false
        )
        // Drawn after the body inside the same Box, so the hint bar overlays the top-left of the
        // body.
        FloatingHintBar(
            isHintVisible.value,
            "试试不填写生成要求，直接智能生成",
            remember { { onHintDismissed(isHintVisible) } },
            Modifier.align(Alignment.TopStart)
        )
    }
}

@Composable
private fun TextGenerateDialogConfirmSlot(
    model: ArticleDetailViewModel,
    currentText: MutableState<String>,
    currentHeight: MutableState<Int>
) {
    TextGenerateDialogConfirmButton(model, currentText.value, currentHeight.value)
}

@Composable
private fun TextGenerateDialogDismissSlot(model: ArticleDetailViewModel, onDismiss: () -> Unit) {
    TextGenerateDialogDismissButton(model, onDismiss)
}

private fun onDialogClosed(isDialogOpen: MutableState<Boolean>) {
    isDialogOpen.value = false
}

private fun hideKeyboardAndUnfocus(
    controller: SoftwareKeyboardController?,
    isEditorFocused: MutableState<Boolean>
) {
    controller?.hide()
    isEditorFocused.value = false
}

private fun readHeightOf(currentHeight: MutableState<Int>): Int {
    return currentHeight.value
}

private fun writeHeightOf(currentHeight: MutableState<Int>, value: Int) {
    currentHeight.value = value
}

/**
 * Stores the measured height in pixels.
 */
private fun onSizeChanged(currentHeight: MutableState<Int>, size: IntSize) {
    writeHeightOf(currentHeight, size.height)
}

private fun onTextChanged(currentText: MutableState<String>, newText: String) {
    // Over-long input is rejected whole rather than truncated, so a paste that would pass
    // TEXT_GENERATE_MAX_LENGTH leaves the text unchanged. At the cap of 1000, a 1000-char value is
    // accepted and 1001 is dropped.
    if (newText.length <= TEXT_GENERATE_MAX_LENGTH) {
        currentText.value = newText
    }
}

private fun onHeightChanged(currentHeight: MutableState<Int>, newHeightPx: Int) {
    currentHeight.value = newHeightPx
}

/**
 * At the call site this receives isMaximized and simply mirrors the body's maximized flag.
 */
private fun onMaximizedChanged(isEditorFocused: MutableState<Boolean>, maximized: Boolean) {
    isEditorFocused.value = maximized
}

/**
 * Hides the hint and records the dismissal in SettingsManager. The call site passes the
 * hint-visibility state here, not a dialog state.
 */
private fun onHintDismissed(isDialogOpen: MutableState<Boolean>) {
    isDialogOpen.value = false
    SettingsManager.textGenerateHintDismissed = true
}

private fun onConfirmClick(
    model: ArticleDetailViewModel,
    onConfirmAction: () -> Unit
) {
    // Taps while generation is in progress do nothing, so a running generation is not started
    // again.
    if (!model.isTextGenerating) {
        onConfirmAction()
    }
}

private fun onDismissDialog(
    model: ArticleDetailViewModel,
    isDialogOpen: MutableState<Boolean>
) {
    // The local open flag is cleared before the model is told the dialog was dismissed.
    isDialogOpen.value = false
    model.dismissTextGenerateDialog()
}
