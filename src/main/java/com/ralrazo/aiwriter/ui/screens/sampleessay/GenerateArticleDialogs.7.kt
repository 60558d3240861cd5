package com.ralrazo.aiwriter.ui.screens.sampleessay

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
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

private fun readFloat78(state: MutableFloatState): Float = state.floatValue

private fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFloat85(state: MutableFloatState): Float = state.floatValue

private fun readFloat88(state: MutableFloatState): Float = state.floatValue

private fun readCount91(state: MutableState<Int>): Int = state.value

private fun writeCount92(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun recordParentY(
    actualParentY: MutableFloatState,
    coordinates: LayoutCoordinates
) {
    // The y value is relative to the parent, unlike recordRootOffsetY, which stores it relative to
    // the root.
    writeFloat79(
        state = actualParentY,
        value = coordinates.positionInParent().y
    )
}

private fun recordRootOffsetY(
    state: MutableFloatState,
    coordinates: LayoutCoordinates
) {
    writeFloat86(state, coordinates.positionInRoot().y)
}

private fun toggleAdvancedExpanded(
    keyboardController: SoftwareKeyboardController?,
    viewModel: SampleEssayViewModel
) {
    // A null controller skips hiding the keyboard, and the toggle still happens.
    keyboardController?.hide()
    viewModel.updateGenerateAdvancedExpanded(!viewModel.generateAdvancedExpanded)
}

/**
 * "春天" becomes "《春天》", and an empty title gives "《》".
 */
private fun wrapTitle(title: String): String = "《$title》"

private fun updateTitle(
    viewModel: SampleEssayViewModel,
    newValue: String
) {
    viewModel.updateGenerateTitle(newValue)
}

private fun updateContent(
    viewModel: SampleEssayViewModel,
    newValue: String
) {
    viewModel.updateGenerateContent(newValue)
}

private fun setKeyPointsVisualLines(
    viewModel: SampleEssayViewModel,
    count: Int
) {
    viewModel.generateKeyPointsVisualLines = count
}

private fun toggleKeyPoints(viewModel: SampleEssayViewModel) {
    viewModel.toggleGenerateKeyPointsExpanded()
}

// Turns the arrow upside down while the key points are expanded.
private fun keyPointsRotation(
    viewModel: SampleEssayViewModel,
    layerScope: GraphicsLayerScope
): GraphicsLayerScope {
    return layerScope.apply {
        rotationZ = if (viewModel.generateKeyPointsExpanded) 180f else 0f
    }
}

@Composable
private fun titleCounter(viewModel: SampleEssayViewModel) {
    // Only displays the count and does not enforce the limit. length counts UTF-16 units, so "标题"
    // shows "2/80", but a character outside the Basic Multilingual Plane counts as 2.
    Text("${viewModel.generateTitle.length}/80")
}

@Composable
private fun contentCounter(viewModel: SampleEssayViewModel) {
    Text("${viewModel.generateContent.length}/1000")
}

@Composable
private fun BoxScope.keyPointsToggle(viewModel: SampleEssayViewModel) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !viewModel.isGenerating()) {
                toggleKeyPoints(viewModel)
            }
            .padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val iconDescription = if (viewModel.generateKeyPointsExpanded) {
            "收起文章要点"
        } else {
            "展开文章要点"
        }
        val iconModifier = Modifier
            .size(18.dp)
            .graphicsLayer {
                keyPointsRotation(
                    viewModel = viewModel, layerScope = this
                )
            }

        // When coupled, an extra unrotated arrow is drawn before the rotating one, with the same
        // size and tint but its own content description.
        if (viewModel.generateKeyPointsCoupled) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "恢复到默认大小",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            )
        }
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = iconDescription,
            modifier = iconModifier,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        )
    }
}
