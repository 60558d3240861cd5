/*
 * Shows an essay in a modal dialog and lets the user long-press the title or the body to copy it.
 * Each copy target has its own pair of state: a flag that opens its menu and the position of the
 * press. A long-press records that position and opens the menu. A zero-size Box moved to that
 * point then anchors the DropdownMenu, so the menu opens under the finger. Copying the title puts
 * just the title on the clipboard, while copying the body puts the buildShareText result of title
 * and content there.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.buildShareText
import kotlin.math.roundToInt

/**
 * A blank title shows a fixed placeholder heading and gets no copy gesture. canCopy switches on
 * the body's long-press, its menu and the character count together.
 */
@Composable
fun EssayContentViewDialog(
    title: String,
    content: String,
    isLoading: Boolean,
    canCopy: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The state is held in remember so that it survives recomposition. Both offsets start at zero,
    // which would put a menu at the top-left corner until a press has set them.
    var showContentCopyMenu by remember { mutableStateOf(false) }
    var contentCopyPressOffset by remember { mutableStateOf(Offset.Zero) }
    var showTitleCopyMenu by remember { mutableStateOf(false) }
    var titleCopyPressOffset by remember { mutableStateOf(Offset.Zero) }
    val clipboardManager = LocalClipboardManager.current
    val hapticFeedback = LocalHapticFeedback.current
    // isNotBlank treats a title of only whitespace as missing, so such a title gets the
    // placeholder and no long-press.
    val hasTitle = title.isNotBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Box(contentAlignment = Alignment.TopStart) {
                Text(
                    text = title.ifBlank { "范文内容" },
                    style = MaterialTheme.typography.titleMedium,
                    modifier = if (hasTitle) {
                        // The pointerInput key is the title, so the gesture detector restarts
                        // whenever the title changes.
                        Modifier.pointerInput(title) {
                            detectTapGestures(
                                onLongPress = { offset ->
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    titleCopyPressOffset = offset
                                    showTitleCopyMenu = true
                                }
                            )
                        }
                    } else Modifier
                )
                if (hasTitle) {
                    // This Box and the Text share the TopStart origin of their parent, so the
                    // press offset from the Text maps straight onto it. For example, a press at
                    // (120.4, 18.6) px becomes IntOffset(120, 19). Its zero size keeps it out of
                    // the layout and leaves it only as the menu's anchor.
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(titleCopyPressOffset.x.roundToInt(), titleCopyPressOffset.y.roundToInt()) }
                            .size(0.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The menu color comes from the app's theme colors, and tonal elevation is
                        // set to zero.
                        DropdownMenu(
                            expanded = showTitleCopyMenu,
                            onDismissRequest = { showTitleCopyMenu = false },
                            containerColor = LocalAppColors.current.menuBg,
                            tonalElevation = 0.dp
                        ) {
                            DropdownMenuItem(
                                text = {},
                                onClick = {
                                    showTitleCopyMenu = false
                                    clipboardManager.setText(AnnotatedString(title))
                                    ToastHelper.show(context, "标题已复制")
                                }
                            )
                        }
                    }
                }
            }
        },
        text = {
            Column(modifier = Modifier.widthIn(min = 432.dp), verticalArrangement = Arrangement.Top) {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
            ) {
                // While loading, a spinner takes the place of the body, so there is no long-press
                // or copy menu for the body.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator() }
                } else {
                    Box(contentAlignment = Alignment.TopStart) {
                        Text(
                            text = content,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = if (canCopy) {
                                // The key is Unit, so this detector never restarts. This is fine
                                // because the handler only sets state, and the copy action reads
                                // content when the item is clicked.
                                Modifier.pointerInput(Unit) {
                                    detectTapGestures(
                                        onLongPress = { offset ->
                                            hapticFeedback.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                                            contentCopyPressOffset = offset
                                            showContentCopyMenu = true
                                        }
                                    )
                                }
                            } else Modifier
                        )
                        if (canCopy) {
                            // This works the same way as the title anchor, but it is placed at the
                            // body press position.
                            Box(
                                modifier = Modifier
                                    .offset { IntOffset(contentCopyPressOffset.x.roundToInt(), contentCopyPressOffset.y.roundToInt()) }
                                    .size(0.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                DropdownMenu(
                                    expanded = showContentCopyMenu,
                                    onDismissRequest = { showContentCopyMenu = false },
                                    containerColor = LocalAppColors.current.menuBg,
                                    tonalElevation = 0.dp
                                ) {
                                    DropdownMenuItem(
                                        text = {},
                                        onClick = {
                                            showContentCopyMenu = false
                                            val copyText = buildShareText(title, content)
                                            clipboardManager.setText(AnnotatedString(copyText))
                                            ToastHelper.show(context, "内容已复制")
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            if (canCopy) {
                // content.length counts UTF-16 characters, including spaces and line breaks; for
                // example, "你好\n" gives 3. This count still shows during loading when canCopy is
                // true.
                Text(
                    text = "${content.length}字",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start
                )
            }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) { Text("") }
        }
    )
}
