package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import kotlinx.coroutines.delay

@Composable
private fun GenerateArticleDialogBody(
    model: SampleEssayViewModel,
    isMaximized: Boolean,
    onDismiss: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    var advancedOptionsTopPx by remember { mutableFloatStateOf(0f) }
    var wasAdvancedExpanded by remember { mutableStateOf(model.generateAdvancedExpanded) }

    // 展开高级选项时，自动滚动到可见区域
    LaunchedEffect(model.generateAdvancedExpanded) {
        val expanded = model.generateAdvancedExpanded
        // Scrolls only on a collapsed-to-expanded change. wasAdvancedExpanded starts equal to the
        // model value, so an already-expanded state on first composition does not scroll.
        if (expanded && !wasAdvancedExpanded) {
            // Waits past the 300 ms enter animation so the row's position has settled.
            delay(350)
            val targetY = advancedOptionsTopPx.toInt()
            scrollState.animateScrollTo(targetY)
        }
        wasAdvancedExpanded = expanded
    }

    // 引用资料勾选增加后，自动滚动使资料区域可见
    var scrollContentTopPx by remember { mutableFloatStateOf(0f) }
    var materialSectionTopPx by remember { mutableFloatStateOf(0f) }
    // The -1 means "not yet seen", so the first run only records the count and does not scroll.
    var prevMaterialCount by remember { mutableStateOf(-1) }
    LaunchedEffect(model.generateSelectedMaterialIds.size) {
        val currentCount = model.generateSelectedMaterialIds.size
        // Scrolls only in the maximized layout and only when the selection grows; removals and an
        // empty selection never scroll.
        if (isMaximized && currentCount > 0 && prevMaterialCount >= 0
            && currentCount > prevMaterialCount
        ) {
            // 350 ms is longer than the 300 ms expand animation, so the section has its final
            // position before scrolling.
            delay(350) // 等待展开动画完成
            // Both positions are root-relative, and the section's position already reflects the
            // current scroll, so adding scrollState.value turns it into a content offset. For
            // example, section at 900, viewport top at 100 and scrolled by 200 gives a target of
            // 1000.
            val targetScroll = (materialSectionTopPx -
                    scrollContentTopPx + scrollState.value)
                .toInt().coerceAtLeast(0)
            scrollState.animateScrollTo(targetScroll)
        }
        prevMaterialCount = currentCount
    }

    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    Column(
        modifier = Modifier
            .then(if (isMaximized) Modifier.fillMaxWidth() else Modifier.widthIn(min = 432.dp))
            .onGloballyPositioned { scrollContentTopPx = it.positionInRoot().y }
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 选择的文风参照（只读显示） ──
        if (model.selectedEssayTitles.isNotEmpty()) {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
                        append("文风参照: ")
                    }
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
                        // Titles are joined with no separator, each wrapped in 《》.
                        append(model.selectedEssayTitles.joinToString("") { title -> "《$title》" })
                    }
                },
            )
            Spacer(modifier = Modifier.height(2.dp))
        }

        // ── 区域一：用户输入 ──
        OutlinedTextField(
            value = model.generateTitle,
            onValueChange = { model.generateTitle = it },
            label = { Text("文章标题（可选）") },
            supportingText = {
                if (model.generateTitle.isNotBlank()) {
                    Text(
                        text = "${model.generateTitle.trim().count { !it.isWhitespace() }} 字",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
        )

        Spacer(modifier = Modifier.height(2.dp))

        // 要点输入框高度：随最大化与展开状态动态伸缩
        val keyPointsHeightTarget = when {
            // Coupled is checked before Expanded, so when both are set the coupled sizes apply.
            // Values are in dp. Maximized heights scale with the screen, e.g. an 800 dp screen
            // gives 0.45 × 800 = 360 dp.
            isMaximized && model.generateKeyPointsCoupled -> screenHeight.value * 0.32f
            isMaximized && model.generateKeyPointsExpanded -> screenHeight.value * 0.62f
            !isMaximized && model.generateKeyPointsCoupled -> 200f
            !isMaximized && model.generateKeyPointsExpanded -> 363f
            !isMaximized -> 260f
            else -> screenHeight.value * 0.45f
        }
        val keyPointsHeight by animateFloatAsState(
            targetValue = keyPointsHeightTarget,
            animationSpec = tween(300),
        )
        // Uses the same Coupled-before-Expanded precedence as the height above.
        val keyPointsMaxLines = when {
            isMaximized && model.generateKeyPointsCoupled -> 20
            isMaximized && model.generateKeyPointsExpanded -> 40
            isMaximized -> 32
            model.generateKeyPointsCoupled -> 12
            model.generateKeyPointsExpanded -> 24
            else -> 16
        }

        FullscreenableTextField(
            value = model.generateContent,
            onValueChange = { model.generateContent = it },
            label = "文章要点（建议填写）",
            modifier = Modifier
                .fillMaxWidth()
                .height(keyPointsHeight.dp),
            enabled = !model.isGenerating,
            maxLength = 1000,
            maxLines = keyPointsMaxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingText = {
                if (model.generateContent.isNotBlank()) {
                    Text(
                        text = "${model.generateContent.count { !it.isWhitespace() }} 字",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                }
            },
            onIncreaseRows = {
                when {
                    // The first request sets Expanded, the second sets Coupled, and later requests
                    // change nothing.
                    !model.generateKeyPointsExpanded -> model.generateKeyPointsExpanded = true
                    !model.generateKeyPointsCoupled -> model.generateKeyPointsCoupled = true
                }
            },
            overlay = {
                if (model.isGenerating) {
                    // The spinner is drawn over the field while it is disabled during generation.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            },
        )

        Spacer(modifier = Modifier.height(3.dp))

        // ── 高级选项 ──
        Row(
            modifier = Modifier
                .onGloballyPositioned { advancedOptionsTopPx = it.boundsInWindow().top }
                .clickable(enabled = !model.isGenerating, onClick = {
                    softwareKeyboardController?.hide()
                    model.showAdvancedOptions()
                })
                .padding(top = 2.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "高级选项",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = if (model.generateAdvancedExpanded) "▼" else "▶",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        AnimatedVisibility(
            visible = model.generateAdvancedExpanded,
            enter = expandVertically(animationSpec = tween(300)) + fadeIn(animationSpec = tween(300)),
            exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(250)),
        ) {
            Column {
            // ── 引用资料选择 ──
            if (model.materials.isNotEmpty()) {
                // The Box only exists to report the section's root position to the scroll effect
                // above.
                Box(Modifier.onGloballyPositioned { materialSectionTopPx = it.positionInRoot().y }) { MaterialsSelectionSection(
                    materials = model.materials,
                    selectedIds = model.generateSelectedMaterialIds,
                    onSelectionChanged = {
                        model.generateSelectedMaterialIds = it
                    },
                    maxHeight = screenHeight * 0.3f,
                ) }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // ── 引用文风选择 ──
            if (isMaximized && model.essays.isNotEmpty()) {
                EssaySelectionSection(
                    essays = model.essays,
                    selectedIds = model.generateSelectedEssayIds,
                    onSelectionChanged = {
                        model.generateSelectedEssayIds = it
                    },
                    maxHeight = screenHeight * 0.3f,
                )
            }
            }
        }
    }
}
