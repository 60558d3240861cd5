package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

private fun getParentY(state: MutableFloatState): Float = state.floatValue

private fun getBooleanFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getRootY(state: MutableFloatState): Float = state.floatValue

private fun getStoredFloat(state: MutableFloatState): Float = state.floatValue

private fun getStoredInt(state: MutableState<Int>): Int = state.value

private fun setStoredInt(state: MutableState<Int>, i: Int) {
    state.value = i
}

// Records the vertical position of the laid-out node relative to the root.
fun ktTrackRootY(state: MutableFloatState, coords: LayoutCoordinates) {
    setRootY(state, coords.positionInRoot().y)
}

/**
 * For example, "Spring" becomes "《Spring》", and an empty title gives "《》".
 */
fun formatEssayTitle(it: String): CharSequence = "《$it》"

fun openEssayPicker(model: RecentGeneratedViewModel) {
    model.openEssayPicker()
}

fun updateFreeWritingTitle(model: RecentGeneratedViewModel, it: String) {
    model.updateFreeWritingTitle(it)
}

@Composable
fun FreeWritingTitleCounter(model: RecentGeneratedViewModel) {
    // This counts UTF-16 units, so a character outside the Basic Multilingual Plane adds 2. It
    // only displays the limit and does not enforce it.
    Text(text = "${model.freeWritingTitle.length}/80")
}

fun updateFreeWritingContent(model: RecentGeneratedViewModel, it: String) {
    model.updateFreeWritingContent(it)
}

@Composable
fun FreeWritingContentCounter(model: RecentGeneratedViewModel) {
    Text(text = "${model.freeWritingContent.length}/1000")
}

fun setKeyPointsVisualLines(model: RecentGeneratedViewModel, i: Int) {
    model.setFreeWritingKeyPointsVisualLines(i)
}

@Composable
private fun BoxScope.FreeWritingKeyPointsToggle(model: RecentGeneratedViewModel) {
    // Padding before clickable lies outside the tap area and padding after it lies inside. So the
    // 22dp bottom offset is not tappable, but the 4dp top and 2dp bottom insets enlarge the hit
    // target. Taps are ignored while generating.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 0.dp, bottom = 22.dp)
            .clickable(enabled = !model.isFreeWritingGenerating) { model.toggleFreeWritingKeyPointsExpanded() }
            .padding(top = 4.dp, end = 0.dp, bottom = 2.dp),
    ) {
        // The extra dimmed arrow appears only while key points are coupled, to the left of the
        // expand arrow.
        if (model.freeWritingKeyPointsCoupled) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "恢复到默认大小",
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                modifier = Modifier.size(18.dp),
            )
        }
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = if (model.freeWritingKeyPointsExpanded) "收起文章要点" else "展开文章要点",
            modifier = Modifier.size(18.dp).graphicsLayer {
                // The single arrow is turned 180° when expanded rather than swapped for a second
                // icon.
                rotationZ = if (model.freeWritingKeyPointsExpanded) 180f else 0f
            },
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
        )
    }
}

// Records the vertical position of the laid-out node relative to its parent.
fun ktTrackParentY(state: MutableFloatState, coords: LayoutCoordinates) {
    setParentY(state, coords.positionInParent().y)
}

fun hideKeyboardAndToggleAdvanced(controller: SoftwareKeyboardController?, model: RecentGeneratedViewModel) {
    // Hiding the keyboard is skipped when no controller exists, but the toggle below still runs.
    controller?.hide() ?: Unit
    model.updateFreeWritingAdvancedExpanded(!model.freeWritingAdvancedExpanded)
}
