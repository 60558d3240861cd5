package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import kotlinx.coroutines.delay

@Composable
private fun FreeWritingDialogBody(
    model: RecentGeneratedViewModel,
    freeWritingMaximized: Boolean,
    onDismissRequest: () -> Unit
) {
    val scrollState = rememberScrollState()
    val keyboardController = LocalSoftwareKeyboardController.current

    // 高级选项由收起变为展开时平滑滚动到高级选项区域
    var advancedSectionY by remember { mutableFloatStateOf(0f) }
    // Seeded with the current value so a dialog that opens already expanded does not scroll; only
    // a collapsed-to-expanded change scrolls.
    var prevExpanded by remember { mutableStateOf(model.freeWritingAdvancedExpanded) }
    LaunchedEffect(model.freeWritingAdvancedExpanded) {
        val expanded = model.freeWritingAdvancedExpanded
        if (expanded && !prevExpanded) {
            // 等待 AnimatedVisibility 内容展开动画完成后再滚动
            delay(350)
            scrollState.animateScrollTo(advancedSectionY.toInt())
        }
        prevExpanded = expanded
    }

    // 参考素材区域 Y 坐标和滚动容器 Y 坐标（放大模式下用于计算滚动目标）
    var materialSectionRootY by remember { mutableFloatStateOf(0f) }
    var scrollContentRootY by remember { mutableFloatStateOf(0f) }
    // -1 means no count has been seen yet, so the first run only records the count and never
    // scrolls.
    var prevMaterialCount by remember { mutableStateOf(-1) }
    LaunchedEffect(model.freeWritingSelectedMaterialIds.size) {
        val count = model.freeWritingSelectedMaterialIds.size
        // Scrolls only in maximized mode and only when materials were added; removals, the first
        // run and the non-maximized dialog just update the count.
        if (freeWritingMaximized && count > 0 && prevMaterialCount >= 0 && count > prevMaterialCount) {
            delay(350)
            // 计算参考素材区域在滚动内容中的实际位置
            val relativeY = materialSectionRootY - scrollContentRootY
            val target = (scrollState.value + relativeY).toInt()
            // A section already above the viewport gives a negative target, so it is clamped to 0.
            scrollState.animateScrollTo(target.coerceAtLeast(0))
            prevMaterialCount = count
        } else if (count != prevMaterialCount) {
            prevMaterialCount = count
        }
    }

    val configuration = LocalConfiguration.current
    // screenHeightDp is in dp, so the maximized heights below are dp values and are applied with
    // .dp.
    val screenHeight = configuration.screenHeightDp.toFloat()

    Column(
        modifier = Modifier.then(
            if (freeWritingMaximized) {
                Modifier.fillMaxWidth()
            } else {
                Modifier.widthIn(min = 432.dp)
            }
        ).onGloballyPositioned { scrollContentRootY = it.positionInRoot().y }
            .verticalScroll(scrollState)
    ) {
        // 文风参照（可换行，右侧对齐刷新按钮）
        val labelStyle = MaterialTheme.typography.bodySmall
        val labelSize = labelStyle.fontSize
        val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
        val valueColor = MaterialTheme.colorScheme.onSurface

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val styleText = buildAnnotatedString {
                withStyle(SpanStyle(color = labelColor, fontSize = labelSize)) {
                    append("文风参照: ")
                }
                withStyle(SpanStyle(color = valueColor, fontSize = labelSize)) {
                    // Both "no reference" and an empty title list show the same custom-style text.
                    if (model.freeWritingNoReference) {
                        append("无（自定义风格）")
                    } else {
                        val titles = model.freeWritingSelectedEssayTitles
                        if (titles.isEmpty()) {
                            append("无（自定义风格）")
                        } else {
                            // Each title is wrapped in 《》 with no separator, so two titles give
                            // 《A》《B》.
                            append(titles.joinToString("") { "《$it》" })
                        }
                    }
                }
            }
            Text(
                text = styleText,
                modifier = Modifier.weight(1f)
            )
            // Disabled while generating so the style reference cannot change mid-generation.
            IconButton(
                onClick = { onRefreshClick(model) },
                enabled = !model.isFreeWritingGenerating,
                modifier = Modifier.height(20.dp)
            ) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "随机选择文风",
                    modifier = Modifier.size(18.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // 主题标题
        OutlinedTextField(
            value = model.freeWritingTitle,
            onValueChange = { onTitleChange(model, it) },
            label = { Text(buildAnnotatedString { append("主题标题"); withStyle(SpanStyle(color = MaterialTheme.colorScheme.error)) { append("*") } }) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = dialogTextFieldColors(),
            textStyle = MaterialTheme.typography.bodyMedium,
            supportingText = { Text("不超过20个汉字") }
        )

        Spacer(modifier = Modifier.height(2.dp))

        // 文章要点高度与最小行数：优先级是 最大化联动 > 最大化独立 > 最大化默认 > 非最大化联动 > 非最大化独立 > 非最大化默认
        val fieldHeight by animateFloatAsState(
            targetValue = when {
                // Coupled is checked before expanded, so it wins when both are set. On an 800 dp
                // screen, maximized gives 256 dp when coupled, 496 dp when expanded and 360 dp
                // otherwise.
                freeWritingMaximized && model.freeWritingKeyPointsCoupled -> screenHeight * 0.32f
                freeWritingMaximized && model.freeWritingKeyPointsExpanded -> screenHeight * 0.62f
                freeWritingMaximized -> screenHeight * 0.45f
                !freeWritingMaximized && model.freeWritingKeyPointsCoupled -> 200f
                !freeWritingMaximized && model.freeWritingKeyPointsExpanded -> 363f
                else -> 260f
            },
            animationSpec = tween(300)
        )
        // Uses the same branch order as fieldHeight so the line count matches the chosen height.
        val fieldMinLines = when {
            freeWritingMaximized && model.freeWritingKeyPointsCoupled -> 20
            freeWritingMaximized && model.freeWritingKeyPointsExpanded -> 40
            freeWritingMaximized -> 32
            !freeWritingMaximized && model.freeWritingKeyPointsCoupled -> 12
            !freeWritingMaximized && model.freeWritingKeyPointsExpanded -> 24
            else -> 16
        }

        // 文章要点：固定高度，内容滚动，行数跟随高度
        FullscreenableTextField(
            value = model.freeWritingContent,
            onValueChange = { onContentChange(model, it) },
            label = "文章要点（建议填写）",
            modifier = Modifier
                .fillMaxWidth()
                .height(fieldHeight.dp),
            enabled = !model.isFreeWritingGenerating,
            minLines = fieldMinLines,
            maxLines = 1000,
            colors = dialogTextFieldColors(),
            textStyle = MaterialTheme.typography.bodyMedium,
            supportingText = {
                Text(
                    text = if (model.freeWritingKeyPointsCoupled) {
                        "全屏模式会默认展开文章要点"
                    } else {
                        "可点击右侧箭头进入全屏模式"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            },
            onLinesChange = { onContentLinesChange(model, it) },
            trailingIcon = {
            }
        )

        Spacer(modifier = Modifier.height(2.dp))

        // 高级选项可折叠区域
        Row(
            modifier = Modifier
                .onGloballyPositioned { advancedSectionY = it.positionInRoot().y }
                .clickable(enabled = !model.isFreeWritingGenerating) {
                    // Hides the keyboard first, so the expand scroll works on a viewport the
                    // keyboard no longer covers.
                    keyboardController?.hide()
                    model.freeWritingAdvancedExpanded = !model.freeWritingAdvancedExpanded
                }
                .padding(top = 2.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "高级选项",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = if (model.freeWritingAdvancedExpanded) "\u25BC" else "\u25B6",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // 可折叠内容
        AnimatedVisibility(
            visible = model.freeWritingAdvancedExpanded,
            enter = expandVertically(
                animationSpec = tween(300)
            ) + fadeIn(
                animationSpec = tween(300)
            ),
            exit = shrinkVertically(
                animationSpec = tween(250)
            ) + fadeOut(
                animationSpec = tween(250)
            )
        ) {
            // This modifier reports the material section's root Y, which the material-count effect
            // uses to compute its scroll target.
            advancedContent(
                model,
                freeWritingMaximized,
                screenHeight,
                Modifier.onGloballyPositioned { materialSectionRootY = it.positionInRoot().y },
                onDismissRequest
            )
        }
    }
}
