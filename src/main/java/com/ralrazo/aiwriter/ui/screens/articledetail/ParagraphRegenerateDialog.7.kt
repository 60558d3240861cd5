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

// Size and value callbacks that write into the dialog body's remembered states.
private fun onFieldHeightChanged(fieldHeight: MutableState<Int>, size: IntSize) {
    fieldHeight.value = size.height
}
private fun onValueChanged(value: MutableState<Int>, newValue: Int) {
    value.value = newValue
}
private fun onDropdownHeightChanged(fieldHeight: MutableState<Int>, size: IntSize) {
    fieldHeight.value = size.height
}
private fun onOtherHeightChanged(otherHeight: MutableState<Int>, size: IntSize) {
    otherHeight.value = size.height
}
@Composable
private fun CharCounterText(text: String) {
    // String.length counts UTF-16 units, so a character outside the Basic Multilingual Plane, such
    // as most emoji, adds two to the count.
    val charCount = text.length
    Text(
        text = "$charCount/1000"
    )
}
@Composable
private fun BoxScope.ExpandToggle(
    expanded: Boolean,
    model: ArticleDetailViewModel,
    onExpandedChange: (Boolean) -> Unit
) {
    // Modifier order matters: the 22dp bottom padding comes before clickable, so it lifts the icon
    // without being tappable, while the inner 4dp/2dp padding widens the touch area around the
    // 18dp glyph. Toggling is disabled while a paragraph regenerates.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = if (expanded) "收起" else "展开",
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !model.isParagraphRegenerating) { onExpandedChange(!expanded) }
            .padding(top = 4.dp, bottom = 2.dp)
            .size(18.dp)
            .graphicsLayer {
                // Points the arrow up while expanded
                rotationZ = if (expanded) 180f else 0f
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}
