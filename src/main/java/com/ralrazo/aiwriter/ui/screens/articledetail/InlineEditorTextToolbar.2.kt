package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.ralrazo.aiwriter.ui.theme.LocalAppColors

@Composable
fun InlineEditorSelectionMenu(
    toolbar: InlineEditorTextToolbar,
    showRegenerate: Boolean,
    showSelectSentence: Boolean,
    onSelectSentenceRequested: () -> Unit,
    onRegenerateRequested: () -> Unit,
) {
    val targetState = toolbar.menuState
    // Keeps the last shown state so the menu can still be drawn while fading out.
    var displayedState by remember { mutableStateOf<TextSelectionMenuState?>(null) }
    if (targetState != null) {
        displayedState = targetState
    }
    // Before any menu has been shown there is nothing to draw, so nothing is composed. While
    // fading out, the last shown state keeps the popup's content and position.
    val menuState = targetState ?: displayedState ?: return
    val shouldShow = targetState != null
    // Starts true with alpha 0, so the first show fades in from transparent.
    var visible by remember { mutableStateOf(true) }
    val alpha = remember { Animatable(0f) }

    // Flipping shouldShow cancels a running fade and starts the other one, so a quick re-show
    // interrupts the fade-out before visible turns false.
    LaunchedEffect(shouldShow) {
        if (shouldShow) {
            visible = true
            alpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 100),
            )
        } else {
            alpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 120),
            )
            // The popup is removed only after the fade-out ends. Hiding it earlier would cut the
            // animation short.
            visible = false
        }
    }

    if (!visible) return

    val density = LocalDensity.current
    val anchor = menuState.rect
    // Rebuilt only when the anchor rect or density changes, so repositioning follows the
    // selection.
    val positionProvider = remember(anchor, density) {
        SelectionMenuPositionProvider(
            anchor,
            with(density) { 4.dp.roundToPx() },
            with(density) { 6.dp.roundToPx() },
        )
    }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = { toolbar.hide() },
        properties = PopupProperties(focusable = false),
    ) {
        Surface(
            modifier = Modifier.graphicsLayer { this.alpha = alpha.value },
            shape = RoundedCornerShape(8.dp),
            color = LocalAppColors.current.menuBg,
            shadowElevation = 6.dp,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (menuState.onCopyRequested != null) {
                    SelectionMenuItem(
                        text = "复制",
                        onClick = {
                            toolbar.hide()
                            menuState.onCopyRequested.invoke()
                        },
                    )
                }
                if (menuState.onPasteRequested != null) {
                    SelectionMenuItem(
                        text = "粘贴",
                        onClick = {
                            toolbar.hide()
                            menuState.onPasteRequested.invoke()
                        },
                    )
                }
                if (menuState.onCutRequested != null) {
                    SelectionMenuItem(
                        text = "剪切",
                        onClick = {
                            toolbar.hide()
                            menuState.onCutRequested.invoke()
                        },
                    )
                }
                if (menuState.onSelectAllRequested != null) {
                    SelectionMenuItem(
                        text = "全选",
                        onClick = {
                            toolbar.hide()
                            menuState.onSelectAllRequested.invoke()
                        },
                    )
                }
                when {
                    // At most one of these extra actions is shown, and regenerate takes precedence
                    // over selecting the sentence.
                    showRegenerate -> {
                        SelectionMenuItem(
                            text = "重新生成",
                            color = MaterialTheme.colorScheme.primary,
                            onClick = {
                                toolbar.hide()
                                onRegenerateRequested()
                            },
                        )
                    }

                    showSelectSentence -> {
                        SelectionMenuItem(
                            text = "选中整句",
                            color = MaterialTheme.colorScheme.primary,
                            onClick = {
                                toolbar.hide()
                                onSelectSentenceRequested()
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SelectionMenuItem(
    text: String,
    color: Color = LocalAppColors.current.selectionMenuText,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .height(48.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 9.5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp,
            lineHeight = 20.sp,
            maxLines = 1,
        )
    }
}
