package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.ContentScopeSection
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.components.MaterialUsageSection
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

// Settings content shown inside the generate-article dialog's animated section
@Composable
fun AnimatedVisibilityScope.GenerateArticleOptionsContent(
    model: SampleEssayViewModel,
    isFullscreen: Boolean,
    screenHeight: Float,
    columnHeight: MutableFloatState,
    onMaterialClick: () -> Unit
) {
    Column(modifier = Modifier) {
        // Every section is disabled while the model is generating, so the options can't change
        // mid-generation.
        StyleTendencySection(
            model.generateStyleTendency,
            { onStyleTendencyChange(model, it) },
            !model.isGenerating
        )
        Spacer(modifier = Modifier.height(0.dp))
        ContentScopeSection(
            model.generateContentScope,
            { onContentScopeChange(model, it) },
            !model.isGenerating,
            TokenManager.userType == 0
        )
        Spacer(modifier = Modifier.height(2.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { onColumnPositioned(columnHeight, it) }
        ) {
            MaterialUsageSection(
                model.generateMaterials,
                model.generateSelectedMaterialIds.size,
                model.generateMaterialDropdownExpanded,
                { onMaterialDropdownExpandedChange(model, it) },
                model.generateMaterialUsageMode,
                { onMaterialUsageModeChange(model, it) },
                onMaterialClick,
                !model.isGenerating
            )
        }
        if (model.generateSelectedMaterialIds.isNotEmpty()) {
            Spacer(modifier = Modifier.height(2.dp))
        } else {
            Spacer(modifier = Modifier.height(1.dp))
        }
        // The field's own expanded flag is kept in composition and starts false whenever this
        // content is recomposed from scratch. The overlay content reads and toggles the same
        // state.
        val fullscreenState = remember { mutableStateOf(false) }
        // Field height depends on dialog fullscreen mode and the field's own expanded state
        val textFieldHeight = when {
            // screenHeight is multiplied and used directly as a dp count, so 800 gives 240.dp
            // (dialog fullscreen and field expanded) or 144.dp (dialog fullscreen only). Outside
            // dialog fullscreen, the field uses fixed heights.
            isFullscreen && fullscreenValue(fullscreenState) -> (0.3f * screenHeight).dp
            isFullscreen -> (0.18f * screenHeight).dp
            fullscreenValue(fullscreenState) -> 170.dp
            else -> 90.dp
        }
        // 14 lines only when the dialog and the field are both fullscreen, 3 only when neither is.
        // Either mixed case gets 8.
        val maxLines = when {
            isFullscreen && fullscreenValue(fullscreenState) -> 14
            !isFullscreen && !fullscreenValue(fullscreenState) -> 3
            else -> 8
        }
        FullscreenableTextField(
            model.generateExtraRule,
            { onExtraRuleChange(model, it) },
            "生成要求",
            Modifier.fillMaxWidth().height(textFieldHeight),
            !model.isGenerating,
            1000,
            maxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingContent = { ExtraRuleSupportingContent(model) },
            overlayContent = { ExtraRuleTrailingContent(model, fullscreenState) }
        )
    }
}

// Callbacks and slot contents used by the generate-article options content

fun onStyleTendencyChange(model: SampleEssayViewModel, value: Int) {
    model.generateStyleTendency = value
}

fun onContentScopeChange(model: SampleEssayViewModel, value: Int) {
    model.generateContentScope = value
}

/**
 * coords.size is in pixels, so columnHeight holds a pixel height. It is rewritten on every layout
 * pass of the material column.
 */
fun onColumnPositioned(columnHeight: MutableFloatState, coords: LayoutCoordinates) {
    columnHeight.floatValue = coords.size.height.toFloat()
}

fun onMaterialDropdownExpandedChange(model: SampleEssayViewModel, expanded: Boolean) {
    model.generateMaterialDropdownExpanded = expanded
}

fun onMaterialUsageModeChange(model: SampleEssayViewModel, mode: Int) {
    // Unlike the other setters, this goes through the model's update method instead of assigning
    // the property.
    model.updateGenerateMaterialUsageMode(mode)
}

fun fullscreenValue(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

fun onExtraRuleChange(model: SampleEssayViewModel, value: String) {
    model.generateExtraRule = value
}

@Composable
fun ExtraRuleSupportingContent(model: SampleEssayViewModel) {
    // The 1000 shown here and the error threshold must stay in step with the 1000 passed to the
    // text field. Text past 1000 characters turns the counter red.
    Text(
        text = "${model.generateExtraRule.length} / 1000",
        style = MaterialTheme.typography.labelSmall,
        color = if (model.generateExtraRule.length > 1000) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
fun BoxScope.ExtraRuleTrailingContent(
    model: SampleEssayViewModel,
    fullscreenState: androidx.compose.runtime.MutableState<Boolean>
) {
    // The exit and enter buttons share the TopEnd spot. Exactly one is visible at a time, so they
    // cross-fade instead of overlapping.
    AnimatedVisibility(
        visible = fullscreenState.value,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.TopEnd)
    ) {
        IconButton(onClick = { fullscreenState.value = false }) {
            Icon(imageVector = Icons.Filled.FullscreenExit, contentDescription = "退出全屏")
        }
    }
    AnimatedVisibility(
        visible = !fullscreenState.value,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.TopEnd)
    ) {
        IconButton(onClick = { fullscreenState.value = true }) { Icon(imageVector = Icons.Filled.Fullscreen, contentDescription = "全屏") }
    }
    // A non-null task id means an optimization is running. The spinner takes the optimize button's
    // place, so a second request can't be started until the id clears.
    if (model.extraRuleOptimizationTaskId != null) {
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp).size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        // Optimizing is offered only when the requirement text has non-whitespace content.
        AnimatedVisibility(
            visible = model.generateExtraRule.isNotBlank(),
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomEnd)
        ) {
            IconButton(onClick = { model.optimizeGenerateExtraRuleWithAi() }) {
                Icon(imageVector = Icons.Filled.AutoAwesome, contentDescription = "优化要求")
            }
        }
    }
}
