/*
 * Shows an alert dialog for regenerating or inserting paragraphs. The requirement text, paragraph
 * count and append toggle live in local Compose state and are passed with change callbacks into
 * ParagraphRegenerateDialogBody. The confirm button receives the current text and count, while the
 * append flag goes only to the body. In insert mode a floating hint overlays the body until it is
 * dismissed, and that dismissal is saved in SettingsManager so later dialogs open without it.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.util.SettingsManager

@Composable
internal fun ParagraphRegenerateDialog(
    model: ArticleDetailViewModel,
    isInsertMode: Boolean,
    bodyHeight: Float,
) {
    var dialogVisible by remember { mutableStateOf(true) }
    var paragraphTextValue by remember { mutableStateOf("") }
    var paragraphCountValue by remember { mutableStateOf(2) }
    var appendEnabled by remember { mutableStateOf(false) }
    // Read once on first composition, so a change to the setting elsewhere doesn't bring the hint
    // back while this dialog is shown.
    var hintVisible by remember { mutableStateOf(!SettingsManager.insertParagraphHintDismissed) }

    // Keyed on model so a new view model gets a lambda that dismisses through it; dialogVisible is
    // cleared before the model is told.
    val onDismissRequest = remember(model) {
        {
            dialogVisible = false
            model.dismissParagraphRegenerateDialog()
        }
    }
    // Cancel clears only the local flag and makes no model call; the dismiss button receives it
    // alongside the model.
    val onCancel = remember { { dialogVisible = false } }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            ParagraphRegenerateDialogConfirmButton(model, paragraphTextValue, paragraphCountValue)
        },
        dismissButton = {
            ParagraphRegenerateDialogDismissButton(model, onCancel)
        },
        text = {
            Box(contentAlignment = Alignment.TopStart) {
                // An edit that would exceed 1000 characters is dropped whole rather than
                // truncated, so a paste reaching 1001 characters leaves the previous text in
                // place.
                ParagraphRegenerateDialogBody(
                    model,
                    false,
                    isInsertMode,
                    bodyHeight,
                    paragraphTextValue = paragraphTextValue,
                    onParagraphTextChange = { text ->
                        if (text.length <= 1000) paragraphTextValue = text
                    },
                    paragraphCountValue = paragraphCountValue,
                    onParagraphCountChange = { count ->
                        paragraphCountValue = count
                    },
                    appendEnabled = appendEnabled,
                    onAppendEnabledChange = { enabled ->
                        appendEnabled = enabled
                    }
                )

                // Hint floating bubble
                FloatingHintBar(
                    visible = isInsertMode && hintVisible,
                    hintText = "试试不填写生成要求，直接智能生成",
                    onDismiss = {
                        hintVisible = false
                        SettingsManager.insertParagraphHintDismissed = true
                    },
                    modifier = Modifier.align(Alignment.TopStart),
                )
            }
        },
    )
}
