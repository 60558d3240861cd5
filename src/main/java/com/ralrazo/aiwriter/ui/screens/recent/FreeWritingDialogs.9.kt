package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 将控件在根布局中的顶部 Y 坐标（px）写入状态 */

private fun LayoutCoordinates.trackDropdownPosition(
    state: MutableFloatState
) {
    // The value is the top edge in root pixels, not dp.
    setDropdownOffsetY(state, positionInRoot().y)
}

private fun updateDropdownExpanded(
    viewModel: RecentGeneratedViewModel,
    expanded: Boolean
) {
    viewModel.updateFreeWritingMaterialDropdownExpanded(expanded)
}

private fun updateUsageMode(
    viewModel: RecentGeneratedViewModel,
    mode: Int
) {
    viewModel.updateFreeWritingMaterialUsageMode(mode)
}

/**
 * Reading the value from composition or a layer block subscribes that reader to later changes.
 */
private fun isExpanded(state: MutableState<Boolean>) = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun updateExtraRule(
    viewModel: RecentGeneratedViewModel,
    value: String
) {
    viewModel.updateFreeWritingExtraRule(value)
}

@Composable
private fun ExtraRuleCounter(viewModel: RecentGeneratedViewModel) {
    // This only shows the length, for example "250/1000"; it does not cut longer input.
    Text("${viewModel.freeWritingExtraRule.length}/1000")
}

@Composable
private fun androidx.compose.foundation.layout.BoxScope.ExpandIcon(
    viewModel: RecentGeneratedViewModel,
    isDropdownExpanded: MutableState<Boolean>
) {
    // The content description says what a tap will do: collapse when open, expand when closed.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = "${if (isExpanded(isDropdownExpanded)) "收起" else "展开"}",
        modifier = Modifier
            .align(Alignment.BottomEnd).padding(0.dp, 0.dp, 0.dp, 22.dp)
            .clickable(enabled = !viewModel.isFreeWritingGenerating) { setExpanded(isDropdownExpanded, !isExpanded(isDropdownExpanded)) }
            .padding(0.dp, 4.dp, 0.dp, 2.dp)
            .size(18.dp)
            .graphicsLayer {
                // Rotating 180 degrees flips the arrow to point up while the list is open; reading
                // the state here reruns only the layer block when it changes.
                rotationZ = if (isExpanded(isDropdownExpanded)) 180f else 0f
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}

/** 确认按钮行：智能生成 */

@Composable
private fun FreeWritingDialogConfirmButtons(
    viewModel: RecentGeneratedViewModel,
    onDismiss: () -> Unit
) {
    TextButton(
        onClick = { viewModel.submitFreeWriting(onDismiss) },
        enabled = !viewModel.isFreeWritingGenerating,
        contentPadding = PaddingValues(12.dp,3.dp)
    ) {
        // The spinner and its 8dp gap show only while generating; the label always stays visible.
        if (viewModel.isFreeWritingGenerating) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("智能生成")
    }
}

/** 取消按钮 */

@Composable
private fun FreeWritingDialogDismissButton(
    viewModel: RecentGeneratedViewModel,
    onDismiss: () -> Unit
) {
    // Cancel is also disabled mid-run, so this button cannot close the dialog during generation.
    TextButton(onClick = onDismiss,
        enabled = !viewModel.isFreeWritingGenerating,
        contentPadding = PaddingValues(12.dp,3.dp)
    ) { Text("取消") }
}

private fun dropdownDp(offsetY: androidx.compose.runtime.State<Dp>) = offsetY.value

private fun setDropdownTop(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun setDropdownBottom(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun setDropdownOffsetY(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun currentFloat(offsetY: androidx.compose.runtime.State<Float>) = offsetY.value
