/*
 * Shows a text material in a modal dialog with a title, a scrollable body, a character count and a
 * close button, with a spinner in place of the body while loading. MaterialContentViewDialog
 * chooses between a fixed-size Dialog and a default AlertDialog. It owns the copy-menu state that
 * both layouts pass down to the stateless MaterialContentBlock. A long press on the text records
 * the press point and opens a dropdown there, and its single item closes the menu and puts the
 * whole content on the clipboard with a toast.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * Width and height are in dp, and both must be positive to get the fixed-size layout. For example,
 * width = 360 with height = 0 still falls through to the AlertDialog, as do the 0f defaults.
 */
@Composable
fun MaterialContentViewDialog(
    title: String,
    content: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    width: Float = 0f,
    height: Float = 0f
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    // An empty or whitespace-only title is replaced by a fixed default title, so the header is
    // never blank.
    val displayTitle = title.ifBlank { "引用资料内容" }
    // Menu state lives here rather than in MaterialContentBlock, so it survives recomposition and
    // is shared by whichever dialog branch is shown.
    var menuExpanded by remember { mutableStateOf(false) }
    // Holds the long-press point in pixels, local to the content Text. It is only read to place
    // the dropdown.
    var pressPosition by remember { mutableStateOf(Offset.Zero) }

    // Passed by reference to MaterialContentBlock. It gives haptic feedback, stores the press
    // point and then opens the menu, so the menu appears at the new spot.
    fun handleLongPress(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        pressPosition = offset
        menuExpanded = true
    }

    // Copies the whole content string, not a selection, then confirms with a toast.
    fun copyContent() {
        clipboardManager.setText(AnnotatedString(content))
        ToastHelper.show(context, "内容已复制")
    }

    // Both sizes must be positive to take the custom path; any zero or negative value uses the
    // AlertDialog below.
    if (width > 0f && height > 0f) {
        // 使用自定义Dialog按指定宽高显示弹窗
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // The exact size set here only takes effect because usePlatformDefaultWidth is false
            // above; otherwise the platform's default dialog width applies.
            Surface(
                modifier = Modifier
                    .width(width.dp)
                    .height(height.dp),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp)
                ) {
                    // Title
                    Text(
                        text = displayTitle,
                        style = MaterialTheme.typography.titleMedium
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Content
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                    ) {
                        // The enclosing column's weight(1f) gives the body whatever height is left
                        // after the title, spacers, count and button. Long text therefore scrolls
                        // inside it while the footer stays visible.
                        MaterialContentBlock(
                            isLoading = isLoading,
                            content = content,
                            menuExpanded = menuExpanded,
                            onMenuExpandedChange = { menuExpanded = it },
                            pressPosition = pressPosition,
                            onLongPress = ::handleLongPress,
                            onCopy = ::copyContent
                        )
                    }

                    // The count is content.length in UTF-16 units, so "你好" shows 2. It is shown
                    // even while the spinner replaces the body.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Character count
                    Text(
                        text = "${content.length}字",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Close button
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Closing here, pressing back or tapping outside all call the same
                        // onDismiss. The dialog keeps no state of its own about being open.
                        TextButton(
                            onClick = onDismiss,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                        ) {
                            Text("关闭")
                        }
                    }
                }
            }
        }
    } else {
        // 使用默认AlertDialog
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onDismiss,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) {
                    Text("关闭")
                }
            },
            title = {
                Text(
                    text = displayTitle,
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Column(
                    modifier = Modifier.widthIn(min = 432.dp)
                ) {
                    // The body is capped at 400dp high and scrolls past that, while the outer
                    // column keeps the text area at least 432dp wide.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 400.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        MaterialContentBlock(
                            isLoading = isLoading,
                            content = content,
                            menuExpanded = menuExpanded,
                            onMenuExpandedChange = { menuExpanded = it },
                            pressPosition = pressPosition,
                            onLongPress = ::handleLongPress,
                            onCopy = ::copyContent
                        )
                    }

                    // Same count as in the fixed-size layout, placed below the scroll area so it
                    // does not scroll away.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Character count
                    Text(
                        text = "${content.length}字",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }
}

// 显示加载指示器或内容文本，长按文本时在按下位置弹出复制菜单
@Composable
private fun MaterialContentBlock(
    isLoading: Boolean,
    content: String,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    pressPosition: Offset,
    onLongPress: (Offset) -> Unit,
    onCopy: () -> Unit
) {
    // Density converts the pixel press point from the gesture detector into the dp offset the
    // dropdown expects.
    val density = LocalDensity.current
    // While loading, neither the text nor the menu is composed, so no long press or copy can
    // happen.
    if (isLoading) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        // The Box anchors the dropdown to the text, so the menu offset is measured from the text's
        // top-left corner.
        Box {
            // pointerInput keyed on Unit keeps one gesture detector across recompositions. Only
            // long presses are handled, and plain taps do nothing.
            Text(
                text = content,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.pointerInput(Unit) {
                    detectTapGestures(
                        onLongPress = { offset ->
                            onLongPress(offset)
                        }
                    )
                }
            )
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { onMenuExpandedChange(false) },
                offset = with(density) {
                    // Converts the stored pixels to dp. For example, at density 2.0 a press at
                    // (200px, 80px) becomes DpOffset(100.dp, 40.dp).
                    DpOffset(pressPosition.x.toDp(), pressPosition.y.toDp())
                },
                containerColor = LocalAppColors.current.menuBg,
                tonalElevation = 0.dp
            ) {
                // Closes the menu before copying, so the toast shows with the dropdown already
                // gone.
                DropdownMenuItem(
                    text = { Text("复制") },
                    onClick = {
                        onMenuExpandedChange(false)
                        onCopy()
                    }
                )
            }
        }
    }
}
