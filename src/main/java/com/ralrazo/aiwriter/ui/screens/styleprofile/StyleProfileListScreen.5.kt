package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.SettingsManager

// Content of the new style profile category dialog: the category and description fields,
// the sample data row, the cancel and save buttons and the hint bar.
@Composable
fun StyleProfileEditContent(
    requester: FocusRequester,
    categoryState: MutableState<String>,
    descriptionState: MutableState<String>,
    sampleState: MutableState<Boolean>,
    model: StyleProfileViewModel,
    dialogState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "新增范文类别", style = MaterialTheme.typography.titleMedium)

        // Hint floats on top of the Column — not in normal layout flow
        val hintState = remember { mutableStateOf(false) }
        // The hint shows only while both the remembered dismissal and
        // SettingsManager.profileCategoryHintDismissed are false. The remembered flag is lost when
        // this content leaves composition, so only the SettingsManager flag survives reopening the
        // dialog.
        val hintVisible = isHintDismissed(hintState) == false
            && !SettingsManager.profileCategoryHintDismissed

        Spacer(modifier = Modifier.height(16.dp))

        // The hint bar is declared after the Column, so the Box draws it above the fields. Moving
        // it before the Column would put it underneath them.
        Box(contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The caller's requester attaches here, so focus may be requested only after this
                // field has been composed.
                OutlinedTextField(
                    value = categoryName(categoryState),
                    onValueChange = { onCategoryNameChange(categoryState, it) },
                    label = { Text("类别名称") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    singleLine = true,
                    supportingText = { categoryNameSupporting(categoryState) },
                    colors = dialogTextFieldColors()
                )

                Spacer(modifier = Modifier.height(4.dp))

                // Without singleLine, the field grows to at most three lines.
                OutlinedTextField(
                    value = descriptionText(descriptionState),
                    onValueChange = { onDescriptionChange(descriptionState, it) },
                    label = { Text("写作要求") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    supportingText = { descriptionSupporting(descriptionState) },
                    colors = dialogTextFieldColors()
                )

                // Sample checkbox row, shown only when userType == -1
                if (TokenManager.userType == -1) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // The whole row is clickable, so tapping the label also reaches the sample
                    // state, not just the checkbox.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSampleRowClick(sampleState) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Scale changes only drawing, not layout. The box still takes 24dp but
                        // draws at 24 × 0.75 = 18dp.
                        Checkbox(
                            checked = isSampleChecked(sampleState),
                            onCheckedChange = { onSampleCheckedChange(sampleState, it) },
                            modifier = Modifier
                                .size(24.dp)
                                .scale(0.75f)
                        )
                        Text(
                            text = "设置为示例数据",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel is given only dialogState, so typed category, description and sample
                    // values stay in their states.
                    TextButton(onClick = { onCancelClick(dialogState) }) { Text("取消") }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Save stays disabled while the model is creating, which blocks repeat
                    // submits. It is also disabled for a blank category, while an empty
                    // description is allowed.
                    TextButton(
                        onClick = { onSaveClick(model, categoryState, descriptionState, sampleState) },
                        enabled = !model.isCreating() && categoryName(categoryState).isNotBlank()
                    ) {
                        // The TextButton content lambda is a RowScope, and that scope is passed on
                        // as this.
                        saveButtonLabel(model, this)
                    }
                }
            }

            FloatingHintBar(
                visible = hintVisible,
                text = "用于管理不同风格的范文",
                onDismiss = { onHintDismiss(hintState) },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
    }
}
