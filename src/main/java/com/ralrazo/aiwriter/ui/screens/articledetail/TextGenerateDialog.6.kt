package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// This part holds the small state helpers used by the text generate dialog body:
// readers and writers for the stored integer states, the size and value callbacks
// that update them, a character counter label, and the expand/collapse arrow
// shown beside the generated text field.
private fun readFirstHeight(state: MutableState<Int>): Int = state.value

private fun writeFirstHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

private fun readSecondHeight(state: MutableState<Int>): Int = state.value

private fun writeSecondHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

private fun readThirdHeight(state: MutableState<Int>): Int = state.value

private fun writeThirdHeight(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

// =====================================================================
// 弹窗主体
// =====================================================================
internal fun onFirstSizeChanged(state: MutableState<Int>, size: IntSize) {
    // Only the height is stored; the width is discarded.
    writeFirstHeight(state, size.height)
}

internal fun onThirdValueChanged(state: MutableState<Int>, v: Int) {
    writeThirdHeight(state, v)
}

internal fun onSecondSizeChanged(state: MutableState<Int>, size: IntSize) {
    writeSecondHeight(state, size.height)
}

@Composable
internal fun CharacterCount(text: String) {
    // String.length counts UTF-16 units, so an emoji may count as 2. The 1000 is only displayed,
    // not enforced.
    Text("${text.length}/1000")
}

@Composable
internal fun BoxScope.ExpandToggleIcon(expanded: Boolean, isGenerating: Boolean, onToggle: (Boolean) -> Unit) {
    // Modifier order matters here. The 22dp bottom padding sits outside the clickable, so it is
    // not tappable. The 4dp/2dp padding inside it enlarges the touch target around the 18dp icon.
    // The rotation only flips the drawn arrow to point up when expanded, without changing layout
    // or the tap area. Taps are ignored while generating.
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = if (expanded) "收起" else "展开",
        modifier = Modifier.align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !isGenerating) { onToggle(!expanded) }
            .padding(top = 4.dp, bottom = 2.dp)
            .size(18.dp)
            .graphicsLayer { rotationZ = if (expanded) 180f else 0f },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}
