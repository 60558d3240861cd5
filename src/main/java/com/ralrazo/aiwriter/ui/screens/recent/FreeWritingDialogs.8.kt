package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.ContentScopeSection
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.components.MaterialUsageSection
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors

// Body column of the free-writing dialog: style tendency, content scope, the material
// usage section, and the extra-rule text field.
@Composable
fun AnimatedVisibilityScope.FreeWritingDialogBodyContent(
    model: RecentGeneratedViewModel,
    isWide: Boolean,
    scale: Float,
    inputFieldWidth: MutableFloatState,
    onShowAllMaterialsClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every section is disabled while generation runs, so the inputs of a running request stay
        // fixed.
        StyleTendencySection(
            styleTendency = model.freeWritingStyleTendency,
            onStyleTendencyChange = { model.updateFreeWritingStyleTendency(it) },
            enabled = !model.isFreeWritingGenerating
        )

        Spacer(modifier = Modifier.height(0.dp))

        // The header is hidden only when TokenManager.userType is 0.
        ContentScopeSection(
            contentScope = model.freeWritingContentScope,
            onContentScopeChange = { model.updateFreeWritingContentScope(it) },
            enabled = !model.isFreeWritingGenerating,
            hideHeader = TokenManager.userType == 0
        )

        Spacer(modifier = Modifier.height(1.dp))

        // This wrapper reports its own layout coordinates, so inputFieldWidth follows the
        // full-width column and not the section's content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { captureFieldWidth(inputFieldWidth, it) }
        ) {
            MaterialUsageSection(
                materials = model.freeWritingMaterials,
                selectedCount = model.freeWritingSelectedMaterialIds.size,
                isDropdownExpanded = model.freeWritingMaterialDropdownExpanded,
                onDropdownExpandedChange = { model.updateMaterialDropdownExpanded(it) },
                usageMode = model.freeWritingMaterialUsageMode,
                onUsageModeChange = { model.updateMaterialUsageMode(it) },
                onShowAllClick = onShowAllMaterialsClick,
                enabled = !model.isFreeWritingGenerating
            )
        }

        Spacer(modifier = Modifier.height(2.dp))

        // This toggle lives here, but the fullscreen content flips it through the callback below.
        // It goes back to false whenever this body leaves composition.
        var extraRuleExpanded by remember { mutableStateOf(false) }
        // Field height and line count depend on the layout width and the expanded toggle
        val prStartHeight = when {
            // Wide layouts size the field from scale. For example, a scale of 1000 gives 300.dp
            // expanded and 180.dp collapsed.
            isWide && extraRuleExpanded -> (0.30f * scale).dp
            isWide -> (0.18f * scale).dp
            extraRuleExpanded -> 170.dp
            else -> 90.dp
        }
        // Wide and expanded asks for 14 lines, narrow and collapsed for 3, and the two mixed cases
        // for 8.
        val prEndHeight = when {
            isWide && extraRuleExpanded -> 14
            !isWide && !extraRuleExpanded -> 3
            else -> 8
        }

        // The fixed height above sets the field's box size. The large maxLines keeps long rules
        // from being cut to a few lines.
        FullscreenableTextField(
            value = model.freeWritingExtraRule,
            onValueChange = { model.updateExtraRule(it) },
            label = "生成要求",
            enabled = !model.isFreeWritingGenerating,
            maxLines = 1000,
            minLines = prEndHeight,
            supportingText = { extraRuleSupportingContent(model) },
            modifier = Modifier
                .fillMaxWidth()
                .height(prStartHeight),
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            fullscreenContent = {
                freeWritingFullscreenExtraRuleContent(model, extraRuleExpanded) { extraRuleExpanded = it }
            }
        )
    }
}
