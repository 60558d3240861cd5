package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

/**
 * Reading value during composition subscribes the caller, so the field recomposes whenever the
 * text changes.
 */
private fun styleProfileListScreenLambda111(state: MutableState<String>): String {
    return state.value
}

private fun styleProfileListScreenLambda114(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing value recomposes every reader of this state, such as the checkbox.
 */
private fun styleProfileListScreenLambda115(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun styleProfileListScreenLambda117(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun styleProfileListScreenLambda118(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// 关闭编辑对话框
internal fun styleProfileListScreenLambda121Lambda120(model: StyleProfileViewModel) {
    model.dismissEditDialog()
}

/**
 * Body of the edit dialog. state holds the name, state1 the description and state2 the sample-data
 * flag. requester lets the caller move focus into the name field.
 */
@Composable
internal fun styleProfileListScreenLambda141(
    requester: FocusRequester,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = styleProfileListScreenLambda108(state),
            onValueChange = { styleProfileListScreenLambda141Lambda140Lambda130Lambda129(state, it) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester),
            label = { Text("名称") },
            singleLine = true,
            supportingText = {
                styleProfileListScreenLambda141Lambda140Lambda131(state)
            },
            colors = dialogTextFieldColors()
        )
        Spacer(Modifier.height(4.dp))
        // maxLines caps the visible height at three lines. It does not limit how much text can be
        // entered.
        OutlinedTextField(
            value = styleProfileListScreenLambda111(state1),
            onValueChange = { styleProfileListScreenLambda141Lambda140Lambda133Lambda132(state1, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("描述") },
            maxLines = 3,
            supportingText = {
                styleProfileListScreenLambda141Lambda140Lambda134(state1)
            },
            colors = dialogTextFieldColors()
        )
        // userType == -1 时显示"设置为示例数据"复选框
        if (TokenManager.getUserType() == -1) {
            Spacer(Modifier.height(4.dp))
            // The whole row is clickable, so tapping the label text also calls the handler with
            // state2, not just the checkbox itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { styleProfileListScreenLambda141Lambda140Lambda136Lambda135(state2) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // scale() shrinks only the drawing. Layout still reserves the 24dp set by size(),
                // so the box shows at about 18dp (24 × 0.75) inside a 24dp slot.
                Checkbox(
                    checked = styleProfileListScreenLambda114(state2),
                    onCheckedChange = { styleProfileListScreenLambda141Lambda140Lambda139Lambda138Lambda137(state2, it) },
                    modifier = Modifier
                        .size(24.dp)
                        .scale(0.75f)
                )
                Text(
                    "设置为示例数据",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
