/*
 * Shows a Material 3 alert dialog with a list of suggested titles as radio rows above an editable
 * title field. The caller owns the titles, the selection, the text and the loading and submitting
 * flags, and each change goes back to it through a callback. While isLoading is true, eight
 * placeholder rows replace the list, and the field and most buttons are disabled. The local state
 * holds only the field's measured text width, whether the user has typed since last picking a row,
 * and whether the discard prompt is shown. A dismiss after typing goes through that prompt instead
 * of calling onDismiss at once.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

@Composable
fun RecommendedTitleDialog(
    isLoading: Boolean,
    titles: List<String>,
    selectedIndex: Int,
    titleInput: String,
    isSubmitting: Boolean,
    onSelectTitle: (Int) -> Unit,
    onTitleChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onAbandon: () -> Unit,
    onDismiss: () -> Unit
) {
    val density = LocalDensity.current
    val twentySpSp = 20.sp
    // The row height is the larger of the 24dp radio box and 20sp converted to dp. At font scale
    // 1.0, 20sp is 20dp, so rows get 24dp. At font scale 1.5 it is 30dp, so rows get 30dp.
    val rowMinH = maxOf(24.dp, with(density) { twentySpSp.toDp() })
    // Leaves room for eight rows, each with 8dp of vertical padding. With 24dp rows this is (24 +
    // 8) × 8 = 256dp, and a longer list scrolls inside that cap.
    val dialogListMaxHeightDp = (rowMinH + 8.dp) * 8f

    // Pixel width left for text inside the field, written by onGloballyPositioned below. It stays
    // 0 until the first layout.
    var dialogContentWidthPx by remember { mutableStateOf(0f) }
    val textMeasurer = rememberTextMeasurer()
    val bodyLarge = MaterialTheme.typography.bodyLarge

    // Sets minLines for the field. Each non-blank suggestion and the current input is measured in
    // bodyLarge at the field's text width, and the largest line count is clamped to 1..3. A title
    // that wraps to 4 lines gives 3, and before layout the zero width gives 1. This keeps the
    // field from changing height as the user switches between suggestions of different lengths.
    val titleFieldVisualLines = remember(titles, titleInput, dialogContentWidthPx, bodyLarge) {
        if (dialogContentWidthPx <= 0f) 1 else
            (titles + titleInput).filter { it.isNotBlank() }.maxOfOrNull { t ->
                textMeasurer.measure(
                    text = AnnotatedString(t),
                    style = bodyLarge,
                    constraints = Constraints(maxWidth = dialogContentWidthPx.toInt())
                ).lineCount
            }?.coerceIn(1, 3) ?: 1
    }
    // Picking a row sets this back to false, so only typing done after the latest pick brings up
    // the discard prompt.
    var hasUserEditedTitle by remember { mutableStateOf(false) } // 是否编辑过建议标题
    var showDiscardDialog by remember { mutableStateOf(false) }
    // Used by both the dialog's dismiss request and the cancel button. The flag is read when the
    // lambda runs, so the remembered lambda always sees its current value.
    val handleDismiss = remember(onDismiss) {
        { if (hasUserEditedTitle) showDiscardDialog = true else onDismiss() }
    }

    // Outside taps are turned off through DialogProperties, so only back presses and the cancel
    // button reach handleDismiss.
    AlertDialog(
        onDismissRequest = handleDismiss,
        title = { dialogTitleText() },
        text = {
            Column {
                if (isLoading) {
                    val onPrimary = MaterialTheme.colorScheme.onSurface
                    val skeleton = onPrimary.copy(alpha = 0.08f)
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Eight placeholder rows match the list's eight-row height cap. Bar widths
                        // cycle with i % 3: i=0 gives 55%, i=1 gives 65%, i=5 gives 75%.
                        repeat(8) { i ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The 24dp box matches the radio button's slot, so the placeholder
                                // circles line up where the radios will appear.
                                Box(
                                    modifier = Modifier.size(24.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(15.dp)
                                            .clip(CircleShape)
                                            .background(skeleton)
                                    )
                                }
                                Spacer(modifier = Modifier.width(4.dp))
                                Box(
                                    modifier = Modifier
                                        .height(14.dp)
                                        .fillMaxWidth(0.55f + (i % 3) * 0.1f)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(skeleton)
                                )
                            }
                        }
                    }
                } else {
                    // heightIn caps the list before verticalScroll so a long list scrolls instead
                    // of growing the dialog. selectableGroup lets accessibility services treat the
                    // rows as one radio group.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = dialogListMaxHeightDp)
                            .verticalScroll(rememberScrollState())
                            .selectableGroup()
                    ) {
                        titles.forEachIndexed { index, title ->
                            val selected = index == selectedIndex
                            // Reports the picked index and clears the edit flag, so dismissing
                            // right after a pick closes without the discard prompt.
                            val onClick = remember(index, onSelectTitle) { {
                                onSelectTitle(index)
                                hasUserEditedTitle = false
                            }}
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = selected,
                                        onClick = onClick,
                                        role = Role.RadioButton
                                    )
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onClick is null so taps go to the row's selectable modifier. The
                                // radio is drawn at 75% inside its 24dp slot.
                                RadioButton(
                                    selected = selected,
                                    onClick = null,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .scale(0.75f)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // One line with an ellipsis keeps each row a single line, so the
                                // eight-row height estimate holds.
                                Text(
                                    text = title,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 13.sp
                                    )
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Keying on isLoading throws away and rebuilds the field when loading starts or
                // ends, so any state remembered inside it starts fresh.
                key(isLoading) {
                    // Each edit marks the title as edited, then removes CR and LF before passing
                    // it up, so "A\nB" becomes "AB". The field therefore wraps long text but never
                    // holds a line break. The counter shows the length against 80, and a single
                    // space while loading keeps the supporting-text row from collapsing.
                    OutlinedTextField(
                        value = titleInput,
                        onValueChange = { v: String ->
                            hasUserEditedTitle = true
                            // 输入时过滤掉回车换行字符
                            val sanitized = v.replace("\n", "").replace("\r", "")
                            onTitleChange(sanitized)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { c ->
                                val w = c.size.width - with(density) { 32.dp.roundToPx() }
                                // The text width is the field's width minus 32dp. A non-positive
                                // result is ignored and the last stored width is kept.
                                if (w > 0) {
                                    val next = w.toFloat()
                                    // Writing only on change stops each layout pass from setting
                                    // off another recomposition and re-measure.
                                    if (next != dialogContentWidthPx) dialogContentWidthPx = next
                                }
                            },
                        enabled = !isLoading,
                        label = { dialogFieldLabel() },
                        supportingText = { Text(
                            text = if (isLoading) " " else "${titleInput.length}/80",
                        ) },
                        isError = false,
                        singleLine = false,
                        minLines = titleFieldVisualLines,
                        maxLines = 3,
                        colors = dialogTextFieldColors()
                    )
                }
            }
        },
        confirmButton = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Abandon calls onAbandon directly, without the discard prompt, and is off
                    // while loading or submitting.
                    TextButton(
                        onClick = onAbandon,
                        enabled = !isLoading && !isSubmitting,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) { dialogAbandonLabel() }
                    // The weighted spacer pushes cancel and confirm to the end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // Cancel stays usable while loading and is disabled only during submission. It
                    // goes through handleDismiss, so edits still bring up the prompt.
                    TextButton(
                        onClick = handleDismiss,
                        enabled = !isSubmitting,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) { dialogDismissLabel() }
                    Spacer(modifier = Modifier.width(4.dp))
                    // Confirm needs non-blank input and neither loading nor submitting. Because
                    // submitting disables it, repeated taps cannot reach onConfirm twice.
                    TextButton(
                        onClick = onConfirm,
                        enabled = !isLoading && !isSubmitting && titleInput.isNotBlank(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                    ) {
                        // While submitting, a small spinner with an 8dp gap appears before the
                        // label.
                        if (isSubmitting) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text("确定")
                    }
                }
                // The footer shares the Box with the button row, and both are aligned to the top
                // start.
                AiGeneratedFooterNote()
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )

    // Confirming the discard prompt hides it, then closes the whole dialog through onDismiss.
    val onDiscardConfirm = remember(onDismiss) { { 
        showDiscardDialog = false
        onDismiss()
    } }
    // Cancelling only hides the prompt and leaves the dialog and the typed text as they were.
    val onDiscardCancel = remember { { showDiscardDialog = false } }
    // Composed on every pass, with its visibility bound to showDiscardDialog.
    DiscardChangesConfirmDialog(
        visible = showDiscardDialog,
        onConfirm = onDiscardConfirm,
        onDismiss = onDiscardCancel
    )
}

/**
 * Each of these small composables shows one fixed string: the dialog title, the field label, the
 * abandon button and the cancel button.
 */
@Composable
private fun dialogTitleText() {
    Text("标题智能推荐")
}

@Composable
private fun dialogFieldLabel() {
    Text("标题")
}

@Composable
private fun dialogAbandonLabel() {
    Text("放弃")
}

@Composable
private fun dialogDismissLabel() {
    Text("取消")
}
