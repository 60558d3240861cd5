package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Helpers of the generate-article dialog: text-field callbacks, the expand arrow,
// the confirm and dismiss buttons and small state accessors.
private fun onStyleTendencyChanged(model: SampleEssayViewModel, idx: Int) { model.updateGenerateStyleTendency(idx) }

private fun onContentScopeChanged(model: SampleEssayViewModel, idx: Int) { model.updateGenerateContentScope(idx) }

/**
 * Stores only the y of this node's top edge, measured from the root layout rather than the window;
 * x is dropped.
 */
private fun updateOffsetY(offset: MutableFloatState, coords: LayoutCoordinates) { offset.floatValue = coords.positionInRoot().y }

private fun onMaterialDropdownExpandedChanged(model: SampleEssayViewModel, expanded: Boolean) { model.updateGenerateMaterialDropdownExpanded(expanded) }

private fun onMaterialUsageModeChanged(model: SampleEssayViewModel, modeIdx: Int) { model.updateGenerateMaterialUsageMode(modeIdx) }

private var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(v) { value = v }

private fun onExtraRuleChanged(model: SampleEssayViewModel, it: String) { model.updateGenerateExtraRule(it) }

@Composable
private fun ExtraRuleCounter(model: SampleEssayViewModel) {
    // Only displays the count and does not limit input. length counts UTF-16 units, so 37
    // characters show "37/1000" and an emoji counts as 2.
    Text("${model.generateExtraRule.length}/1000")
}

@Composable
private fun BoxScope.ExpandArrow(model: SampleEssayViewModel, isExpanded: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = if (isExpanded.isExpanded) "收起" else "展开",
        modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 22.dp).clickable(
            enabled = !model.isGenerating ) { isExpanded.isExpanded = !isExpanded.isExpanded }.padding(top = 4.dp, bottom = 2.dp).size(18.dp)
            .graphicsLayer { rotationZ = if (isExpanded.isExpanded) 180f else 0f },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
    )
}

@Composable
private fun GenerateArticleDialogConfirmButtons(model: SampleEssayViewModel) {
    TextButton(
        onClick = { model.submitGenerate() },
        enabled = !model.isGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) {
        // The spinner shows while generating, and the button stays disabled then, so the request
        // cannot be submitted twice.
        if (model.isGenerating) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("智能生成")
    }
}

@Composable
private fun GenerateArticleDialogDismissButton(model: SampleEssayViewModel, onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        enabled = !model.isGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) { Text("取消") }
}

/**
 * Returns the raw dp number, not pixels, so 16.dp gives 16f.
 */
private val State<Dp>.valueValue: Float
    get() = value.value

private val State<Float>.value2: Float
    get() = value
