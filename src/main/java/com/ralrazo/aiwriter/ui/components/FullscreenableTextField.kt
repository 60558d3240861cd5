/*
 * Wraps a Material outlined text field that reports its wrapped line count and can open a
 * fullscreen dialog editor, either from a corner hit area or, when the double-tap setting equals
 * 1, from a double tap. Both editors write to one shared `TextFieldValue` and push every accepted
 * change to `onValueChange`; an effect on `value` adopts outside changes only when their text
 * differs. The dialog keeps its own undo and redo stacks, which are cleared each time it opens. It
 * sets its window to adjust nothing and pads its content by the keyboard height itself, scrolling
 * to keep the cursor visible.
 */
package com.ralrazo.aiwriter.ui.components

import android.content.Context
import android.os.SystemClock
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.HarmonyUtils
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The undo stack never holds more than this many snapshots; once full, the oldest one is dropped
 * before a new one is pushed.
 */
private const val UNDO_MAX_HISTORY = 100
/**
 * Once the text length has drifted this far from the length at the last snapshot, the next edit
 * records a new snapshot even during fast typing.
 */
private const val UNDO_MERGE_MAX_CHARS = 30
/**
 * Edits that follow the previous edit by more than this gap start a new undo snapshot, while
 * quicker single-character edits merge into the current one.
 */
private const val UNDO_MERGE_WINDOW_MS = 800L

/**
 * Callers must pass `colors`; the other parameters have defaults. `maxChars` applies in both
 * editors, and `fullscreenMaxLines` and `fullscreenTextStyle` apply only inside the dialog.
 */
@Composable
fun FullscreenableTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    maxChars: Int = Int.MAX_VALUE,
    maxLines: Int = Int.MAX_VALUE,
    fullscreenMaxLines: Int = Int.MAX_VALUE,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    fullscreenTextStyle: TextStyle = textStyle.copy(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        lineHeight = 24.sp
    ),
    colors: TextFieldColors,
    singleLine: Boolean = false,
    supportingText: @Composable (() -> Unit)? = null,
    fullscreenable: Boolean = true,
    onLinesChanged: ((Int) -> Unit)? = null,
    overlayContent: @Composable BoxScope.() -> Unit = {},
    bottomContent: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    var isFullscreen by remember { mutableStateOf(false) }
    // The setting is read once per composition lifetime, so a change to it takes effect only after
    // this field leaves and re-enters composition.
    val maximizeMode = remember { 
        SettingsManager.doubleTapMaximize == 1
    }
    // Tracks whether the inline field is focused
    var currentFocused by remember { mutableStateOf(false) }
    // Holds the inline focus at the moment fullscreen was requested, so the dialog can later
    // decide whether to focus its own field and raise the keyboard.
    var savedFocused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    val localView = LocalView.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Used together with the keyboard controller, because hiding through both paths is what lets
    // the inset wait below reach zero.
    val imManager = remember {
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    val scope = rememberCoroutineScope()

    // Shared by the corner hit area and the double-tap detector, so both entry paths record the
    // focus state the same way.
    val enterFullscreen: () -> Unit = {
        savedFocused = currentFocused
        if (HarmonyUtils.isHarmonyOs && currentFocused) {
            // On HarmonyOS, dismiss the keyboard before opening the dialog
            scope.launch {
                softwareKeyboardController?.hide()
                imManager.hideSoftInputFromWindow(localView.windowToken, 0)
                focusManager.clearFocus()
                currentFocused = false
                // Suspends until the keyboard inset reaches 0, so the dialog opens only after the
                // keyboard has fully closed. If the inset never reaches 0, fullscreen never opens
                // from this path.
                snapshotFlow { imeInsets.getBottom(density) }.first { it == 0 }
                isFullscreen = true
            }
        } else {
            // On other systems, or when the field was not focused, the dialog opens at once and
            // the keyboard is left as it is.
            isFullscreen = true
        }
    }
    // TextFieldValue 管理光标位置
    var textFieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(0))) }

    // 全屏模式下的撤销/重做栈
    val undoStack = remember { mutableStateListOf<TextFieldValue>() }
    // Both stacks hold whole `TextFieldValue`s rather than just strings, so undo and redo also
    // restore the selection that was current when each snapshot was taken.
    val redoStack = remember { mutableStateListOf<TextFieldValue>() }
    // A time of 0 makes the next edit's elapsed time equal to the full device uptime, so that edit
    // almost always lands outside the merge window and records a snapshot.
    val lastUndoSnapshotTime = remember { mutableLongStateOf(0L) }
    val lastSnapshotTextLength = remember { mutableIntStateOf(0) }

    // 进入全屏时初始化快照
    LaunchedEffect(isFullscreen) {
        // Runs on each switch into fullscreen. It clears history from the previous session and
        // takes the current length as the base for the merge rule.
        if (isFullscreen) {
            undoStack.clear()
            redoStack.clear()
            lastUndoSnapshotTime.longValue = 0L
            lastSnapshotTextLength.intValue = textFieldValue.text.length
        }
    }

    // 外部 value 变化时同步状态
    LaunchedEffect(value) {
        // When `onValueChange` echoes our own edit back through `value`, the texts already match,
        // so the cursor is kept. A text that really comes from outside resets the cursor to 0.
        if (textFieldValue.text != value) {
            textFieldValue = TextFieldValue(value, TextRange(0))
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The inline field shares `textFieldValue` with the dialog editor, so text and cursor
        // carry over in both directions between the two.
        OutlinedTextField(
            value = textFieldValue,
            onValueChange = { newValue ->
                if (newValue.text.length <= maxChars) {
                    // Input within `maxChars` is accepted unchanged, including its selection.
                    textFieldValue = newValue
                    onValueChange(newValue.text)
                } else {
                    // An over-long result is cut to its first `maxChars` characters and the cursor
                    // is moved to the end. For example, with `maxChars` = 10 and a paste that
                    // gives 14 characters, 10 are kept and the cursor sits at 10.
                    val truncated = newValue.text.take(maxChars)
                    textFieldValue = TextFieldValue(truncated, TextRange(truncated.length))
                    onValueChange(truncated)
                    ToastHelper.show(context, "粘贴内容已超出最大限制，已自动截断")
                }
            },
            modifier = Modifier.fillMaxSize()
                .onFocusChanged { currentFocused = it.isFocused }
                .then(
                    if (fullscreenable && enabled && maximizeMode) {
                        // Keyed on a value that is remembered once, so the detector's tap memory
                        // persists for as long as this composable stays composed.
                        Modifier.pointerInput(maximizeMode) {
                            // A second press must land within 24 dp of the first press and come
                            // within 250 ms of it.
                            val touchSlop = 24.dp.toPx()
                            val doubleTapTimeoutMs = 250L
                            var lastTapAt = 0L
                            var firstDownPosition = Offset.Unspecified

                            // A second tap close in time and position opens fullscreen
                            awaitEachGesture {
                                // `requireUnconsumed = false` lets the detector see presses even
                                // after the text field has consumed them for cursor placement.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                val now = down.uptimeMillis
                                // Timing is measured from press to press. For example, a press at
                                // 1000 ms and another at 1180 ms, 10 dp apart, opens fullscreen,
                                // while a second press at 1300 ms is treated as a new first tap.
                                if (firstDownPosition != Offset.Unspecified &&
                                    now - lastTapAt <= doubleTapTimeoutMs &&
                                    (down.position - firstDownPosition).getDistance() <= touchSlop
                                ) {
                                    // Clearing both values after a match means a third quick tap
                                    // starts a new pair and does not reopen fullscreen.
                                    lastTapAt = 0L
                                    firstDownPosition = Offset.Unspecified
                                    enterFullscreen()
                                } else {
                                    // Any press that does not match becomes the first tap of a
                                    // possible new pair, including one that was too far away from
                                    // the previous press.
                                    lastTapAt = now
                                    firstDownPosition = down.position
                                }
                            }
                        }
                    } else Modifier
                ),
            enabled = enabled,
            textStyle = textStyle,
            label = { Text(label) },
            supportingText = supportingText,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )

        // This text is invisible and is sized to the field with the field's 16 dp horizontal
        // padding. It only measures how many lines `value` wraps to in `textStyle`. A single space
        // stands in for empty text, so empty input is reported as one line rather than zero.
        Text(
            text = if (value.isEmpty()) " " else value,
            style = textStyle,
            modifier = Modifier
                .matchParentSize()
                .padding(horizontal = 16.dp)
                .alpha(0f),
            onTextLayout = { onLinesChanged?.invoke(it.lineCount) }
        )

        // Drawn after the field and the measuring text, so it sits above both but below the
        // fullscreen button and the bottom content.
        overlayContent()

        // The fullscreen affordance is a separate invisible hit box plus a small drawn icon, so
        // the touch target can be larger than the mark and can reach outside the field.
        if (fullscreenable && enabled) {
            val alignment = Alignment.TopEnd
            val offset = 5.dp
            val xOffset = offset
            val yOffset = -offset

            // A 38 dp box shifted 5 dp right and 5 dp up from the top-right corner. Its click has
            // no ripple and calls `enterFullscreen`.
            Box(
                modifier = Modifier
                    .align(alignment)
                    .offset(xOffset, yOffset) // Shift hit area to Top-Right outside
                    .size(38.dp) // Larger hit area
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = enterFullscreen
                    )
            )

            // Visible icon within the bounds of the text field
            Box(
                modifier = Modifier
                    .align(alignment)
                    .padding(top = 13.dp, end = 5.dp) // Position it inside the TextField corner
                    .size(18.dp),
                contentAlignment = Alignment.TopEnd
            ) {
                // Drawn at 35% alpha so the mark stays faint over the text field.
                val iconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(modifier = Modifier.size(10.dp)) {
                    val strokeWidth = 1.5.dp.toPx()
                    val lineLength = 4.8.dp.toPx()
                    // The first two lines meet at the canvas's top-right corner, running left and
                    // down, to form an outward-pointing corner.
                    drawLine(
                        color = iconColor,
                        start = androidx.compose.ui.geometry.Offset(size.width, 0f),
                        end = androidx.compose.ui.geometry.Offset(size.width - lineLength, 0f),
                        strokeWidth = strokeWidth
                    )
                    drawLine(
                        color = iconColor,
                        start = androidx.compose.ui.geometry.Offset(size.width, 0f),
                        end = androidx.compose.ui.geometry.Offset(size.width, lineLength),
                        strokeWidth = strokeWidth
                    )
                    // The second corner sits 3 dp in from the left and bottom edges, with arms
                    // running right and up, so the two corners together read as an expand mark.
                    val inset = 3.dp.toPx()
                    val bottomY = size.height - inset
                    drawLine(
                        color = iconColor,
                        start = androidx.compose.ui.geometry.Offset(inset, bottomY),
                        end = androidx.compose.ui.geometry.Offset(inset + lineLength, bottomY),
                        strokeWidth = strokeWidth
                    )
                    drawLine(
                        color = iconColor,
                        start = androidx.compose.ui.geometry.Offset(inset, bottomY),
                        end = androidx.compose.ui.geometry.Offset(inset, bottomY - lineLength),
                        strokeWidth = strokeWidth
                    )
                }
            }
        }

        // Composed last in the box, so it draws above the field, the overlay and the fullscreen
        // button.
        bottomContent()

        // Everything remembered inside this branch is created fresh on each entry into fullscreen
        // and discarded when the dialog closes.
        if (isFullscreen) {
            val fieldFocusRequester = remember { FocusRequester() }
            val scrollState = rememberScrollState()
            // Records the scroll viewport's height in pixels. It sizes the tap-to-end area under
            // the text.
            val textFieldMeasuredHeightPx = remember { mutableFloatStateOf(0f) }
            
            // Holds the most recent layout whose text or size changed. The scroll effect reads
            // cursor positions from it.
            val lastTextLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
            // Grows by one each time a new layout is stored. It serves only as a key that re-runs
            // the cursor-scroll effect.
            val lineBatchIndex = remember { mutableIntStateOf(0) }
            
            // Freezes the inline focus state taken at entry, so refocus decisions in the dialog
            // are not affected by later focus changes.
            val wasFocused = remember { savedFocused }
            var isFocusedInFullscreen by remember { mutableStateOf(false) }

            // Original context for Toast and the input method service
            val originalContext = context

            // Pressing back closes the dialog, but outside taps do not. With
            // `decorFitsSystemWindows` off, the dialog content handles the status bar, navigation
            // bar and keyboard insets itself.
            Dialog(
                onDismissRequest = { isFullscreen = false },
                properties = DialogProperties(
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false,
                )
            ) {
                val inspectedDensity = LocalDensity.current
                val view = LocalView.current
                val inputMethodManager = remember { 
                    originalContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager 
                }
                val keyboardController = LocalSoftwareKeyboardController.current
                
                // Asks for the keyboard in two ways: directly through the controller, and with a
                // `showSoftInput` call posted to the view's queue so it runs after any pending
                // focus change.
                val requestKeyboard: () -> Unit = {
                    keyboardController?.show()
                    view.post { inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
                }

                // Makes sure the first-focus actions run only once, even if the window gains and
                // loses focus again.
                val windowFocusReceived = remember { mutableStateOf(false) }

                // The dialog's window is found by walking up the view parents to the
                // `DialogWindowProvider`. If none is found, the soft input mode is left unchanged.
                DisposableEffect(view) {
                    var window: android.view.Window? = null
                    var parent: android.view.ViewParent? = view.parent
                    while (parent != null) {
                        if (parent is androidx.compose.ui.window.DialogWindowProvider) {
                            window = parent.window
                            break
                        }
                        parent = parent.parent
                    }
                    // Set initial mode to AdjustNothing
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

                    // Focus and keyboard are requested only once the dialog window actually has
                    // focus, because requesting them earlier may not show the keyboard.
                    val listener = android.view.ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                        if (hasFocus && !windowFocusReceived.value) {
                            windowFocusReceived.value = true
                            if (wasFocused) {
                                fieldFocusRequester.requestFocus()
                                requestKeyboard()
                            }
                        }
                    }
                    view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
                    
                    // In some cases, window might already be focused
                    if (view.hasWindowFocus()) {
                        // If the window was already focused before the listener was added, no
                        // change event would come, so the listener is called directly.
                        listener.onWindowFocusChanged(true)
                    }

                    onDispose {
                        view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
                    }
                }

                val dialogImeInsets = WindowInsets.ime
                // Reading the inset during composition makes the dialog recompose and re-pad
                // whenever the keyboard height changes.
                val imeBottomPaddingDp = with(inspectedDensity) { dialogImeInsets.getBottom(inspectedDensity).toDp() }
                val systemNavBottomPaddingDp = with(inspectedDensity) { WindowInsets.navigationBars.getBottom(inspectedDensity).toDp() }

                // Initial IME bottom inset
                val initialImeBottomInset = remember { mutableFloatStateOf(0f) }
                
                // System navigation bar height, added to the bottom padding while the keyboard is open
                val imeInvisibleNavBarHeightDp = remember(view) {
                    // Looks up the platform's navigation bar height by resource name, falling back
                    // to 0 px when the resource does not exist.
                    val res = view.resources
                    val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (id != 0) res.getDimensionPixelSize(id) else 0
                }.let { with(inspectedDensity) { it.toDp() } }

                // Keeps the cursor in view while the keyboard is open; reruns on keyboard height,
                // cursor and text layout changes.
                LaunchedEffect(imeBottomPaddingDp, textFieldValue.selection, lineBatchIndex.intValue) {
                    // Read in pixels here, whereas the key above is the same inset in dp.
                    val imeBottomPx = dialogImeInsets.getBottom(inspectedDensity)
                    if (imeBottomPx > 0 && initialImeBottomInset.floatValue == 0f) {
                        initialImeBottomInset.floatValue = imeBottomPx.toFloat()
                    }

                    // Runs only while the keyboard is showing and a layout is already available.
                    if (imeBottomPaddingDp > 0.dp) {
                        lastTextLayout.value?.let { layout ->
                            val cursorOffset = textFieldValue.selection.end
                            // The layout may still describe the previous text, so the cursor
                            // offset is clamped to that text's length before asking for its
                            // rectangle.
                            val clamped = cursorOffset.coerceIn(0, layout.layoutInput.text.length)
                            val cursorRect = layout.getCursorRect(clamped)
                            val padding = 24f
                            val visibleHeight = scrollState.viewportSize
                            // Keeps a 24 px margin at both ends. For example, with a 1000 px
                            // viewport, scroll at 0 and the cursor bottom at 1010, 1010 > 976, so
                            // the target becomes 34. A cursor top above scroll + 24 scrolls up to
                            // top − 24, never below 0.
                            val targetScroll = if (cursorRect.bottom > scrollState.value + visibleHeight - padding) {
                                (cursorRect.bottom - visibleHeight + padding).toInt().coerceAtLeast(0)
                            } else if (cursorRect.top < scrollState.value + padding) {
                                (cursorRect.top - padding).toInt().coerceAtLeast(0)
                            } else {
                                scrollState.value
                            }
                            // Scrolling happens only when the target differs from the current
                            // position, so an unchanged target does not trigger a scroll call.
                            if (scrollState.value != targetScroll) {
                                scrollState.scrollTo(targetScroll)
                            }
                        }
                    }
                }

                // Starts below the status bar and rounds only its top corners.
                Surface(
                    modifier = Modifier.fillMaxSize().statusBarsPadding(),
                    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                    color = LocalAppColors.current.dialogBg
                ) {
                    Column(         
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                bottom = if (imeBottomPaddingDp > 0.dp)
                                    imeBottomPaddingDp + imeInvisibleNavBarHeightDp
                                else
                                    maxOf(imeBottomPaddingDp, systemNavBottomPaddingDp)
                            )
                            .padding(horizontal = 12.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        val primaryColor = MaterialTheme.colorScheme.primary
                        
                        // Header row: title, undo/redo and exit-fullscreen button
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 8.dp),
                                verticalAlignment = Alignment.Bottom,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // `fill = false` lets a long title shrink to make room for the
                                // character count without stretching when it is short.
                                Text(
                                    text = label,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = primaryColor,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                                // Counts the characters of the text string, so a character stored
                                // as two code units counts as two.
                                val charCount = textFieldValue.text.length
                                Text(
                                    text = "${charCount}字",
                                    modifier = Modifier.padding(start = 6.dp),
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                    fontWeight = FontWeight.Normal
                                )
                            }

                            val iconEnabledColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                            val iconDisabledColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f)
                            val canUndo = undoStack.isNotEmpty()
                            val canRedo = redoStack.isNotEmpty()
                            // Undo pushes the current value onto redo and restores the newest
                            // snapshot. Resetting the time and the base length ensures the next
                            // edit after it starts a fresh snapshot rather than merging.
                            val doUndo = {
                                if (undoStack.isNotEmpty()) {
                                    val current = textFieldValue
                                    redoStack.add(current)
                                    val previous = undoStack.removeAt(undoStack.lastIndex)
                                    textFieldValue = previous
                                    onValueChange(previous.text)
                                    lastUndoSnapshotTime.longValue = 0L
                                    lastSnapshotTextLength.intValue = previous.text.length
                                }
                            }
                            // The mirror of undo: it pushes the current value onto the undo stack
                            // and restores the newest redo entry.
                            val doRedo = {
                                if (redoStack.isNotEmpty()) {
                                    val current = textFieldValue
                                    undoStack.add(current)
                                    val next = redoStack.removeAt(redoStack.lastIndex)
                                    textFieldValue = next
                                    onValueChange(next.text)
                                    lastUndoSnapshotTime.longValue = 0L
                                    lastSnapshotTextLength.intValue = next.text.length
                                }
                            }
                            // Each button is enabled and tinted according to whether its stack has
                            // entries, so pressing it is otherwise a no-op. The −20 dp offset
                            // pulls the buttons left, toward the title.
                            IconButton(onClick = doUndo, modifier = Modifier.size(38.4f.dp).offset(x = (-20).dp), enabled = canUndo) {
                                Icon(Icons.AutoMirrored.Filled.Undo, "撤销", Modifier.size(19.2f.dp), tint = if (canUndo) iconEnabledColor else iconDisabledColor)
                            }
                            IconButton(onClick = doRedo, modifier = Modifier.size(38.4f.dp).offset(x = (-20).dp), enabled = canRedo) {
                                Icon(Icons.AutoMirrored.Filled.Redo, "重做", Modifier.size(19.2f.dp), tint = if (canRedo) iconEnabledColor else iconDisabledColor)
                            }

                            // Closing here only flips `isFullscreen`. The shared `textFieldValue`
                            // keeps every edit, so the inline field shows the result.
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = { isFullscreen = false }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Canvas(modifier = Modifier.size(10.dp)) {
                                    val strokeWidth = 1.8.dp.toPx()
                                    val lineLength = 4.8.dp.toPx()
                                    val startTopRight = 5.7.dp.toPx()
                                    val startBottomLeft = 4.3.dp.toPx()

                                    // Top-right arrow
                                    drawLine(
                                        color = iconEnabledColor,
                                        start = androidx.compose.ui.geometry.Offset(startTopRight, startBottomLeft),
                                        end = androidx.compose.ui.geometry.Offset(startTopRight + lineLength, startBottomLeft),
                                        strokeWidth = strokeWidth
                                    )
                                    drawLine(
                                        color = iconEnabledColor,
                                        start = androidx.compose.ui.geometry.Offset(startTopRight, startBottomLeft),
                                        end = androidx.compose.ui.geometry.Offset(startTopRight, startBottomLeft - lineLength),
                                        strokeWidth = strokeWidth
                                    )

                                    // Bottom-left arrow
                                    drawLine(
                                        color = iconEnabledColor,
                                        start = androidx.compose.ui.geometry.Offset(startBottomLeft, startTopRight),
                                        end = androidx.compose.ui.geometry.Offset(startBottomLeft - lineLength, startTopRight),
                                        strokeWidth = strokeWidth
                                    )
                                    drawLine(
                                        color = iconEnabledColor,
                                        start = androidx.compose.ui.geometry.Offset(startBottomLeft, startTopRight),
                                        end = androidx.compose.ui.geometry.Offset(startBottomLeft, startTopRight + lineLength),
                                        strokeWidth = strokeWidth
                                    )
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))

                        // Takes the remaining column height and scrolls its content. Its measured
                        // height feeds the size of the tap-to-end area.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .onSizeChanged { textFieldMeasuredHeightPx.floatValue = it.height.toFloat() }
                                .verticalScroll(scrollState)
                                .then(
                                    if (enabled) {
                                        // Brings the keyboard back when the user has dismissed it
                                        // but the field still has focus.
                                        Modifier.pointerInput(Unit) {
                                            // Tapping the focused field brings the keyboard back if it was dismissed
                                            awaitEachGesture {
                                                awaitFirstDown(requireUnconsumed = false)
                                                // A cancelled gesture, such as a drag that turns
                                                // into a scroll, returns null and does not request
                                                // the keyboard.
                                                val up = waitForUpOrCancellation()
                                                if (up != null && isFocusedInFullscreen &&
                                                    dialogImeInsets.getBottom(inspectedDensity) == 0
                                                ) {
                                                    requestKeyboard()
                                                }
                                            }
                                        }
                                    } else Modifier
                                )
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                BasicTextField(
                                    value = textFieldValue,
                                    onValueChange = { newValue ->
                                        // 快照记录（合并规则：单字符或时间窗口内一起记录）
                                        if (newValue.text != textFieldValue.text) {
                                            val now = SystemClock.uptimeMillis()
                                            val textDelta = kotlin.math.abs(newValue.text.length - textFieldValue.text.length)
                                            val lengthSinceSnapshot = kotlin.math.abs(textFieldValue.text.length - lastSnapshotTextLength.intValue)
                                            
                                            // A new snapshot is taken when the edit changes the
                                            // length by more than one (a paste, a selection delete
                                            // or a multi-character commit), when the length has
                                            // drifted 30 or more since the last snapshot, or when
                                            // more than 800 ms have passed since the previous
                                            // edit.
                                            val shouldSnapshot = textDelta > 1 || 
                                                lengthSinceSnapshot >= UNDO_MERGE_MAX_CHARS ||
                                                (now - lastUndoSnapshotTime.longValue) > UNDO_MERGE_WINDOW_MS
                                            if (shouldSnapshot) {
                                                if (undoStack.size >= UNDO_MAX_HISTORY) {
                                                    // Dropping index 0 removes the oldest snapshot,
                                                    // keeping the stack at 100 entries.
                                                    undoStack.removeAt(0)
                                                }
                                                // The value from before the edit is pushed, so undo
                                                // returns to the state just before this burst of
                                                // typing began.
                                                undoStack.add(textFieldValue)
                                                lastSnapshotTextLength.intValue = textFieldValue.text.length
                                            }
                                            // Updated on every text change, so steady typing keeps
                                            // extending the merge window. Any new edit also clears
                                            // the redo stack.
                                            lastUndoSnapshotTime.longValue = now
                                            redoStack.clear()
                                        }

                                        if (newValue.text.length <= maxChars) {
                                            textFieldValue = newValue
                                            onValueChange(newValue.text)
                                        } else {
                                            val truncated = newValue.text.take(maxChars)
                                            textFieldValue = TextFieldValue(truncated, TextRange(truncated.length))
                                            onValueChange(truncated)
                                            ToastHelper.show(originalContext, "粘贴内容已超出最大限制，已自动截断")
                                        }
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 350.dp) // Ensure it's tall within scroll
                                        .onFocusChanged { isFocusedInFullscreen = it.isFocused }
                                        .focusRequester(fieldFocusRequester),
                                    enabled = enabled,
                                    textStyle = fullscreenTextStyle,
                                    singleLine = false,
                                    maxLines = fullscreenMaxLines,
                                    onTextLayout = { layoutResult ->
                                        // Detect real text content changes using layout input text and size
                                        val oldLayout = lastTextLayout.value
                                        val textChanged = oldLayout == null ||
                                            oldLayout.layoutInput.text != layoutResult.layoutInput.text ||
                                            oldLayout.size != layoutResult.size
                                        if (textChanged) {
                                            lastTextLayout.value = layoutResult
                                            lineBatchIndex.intValue++
                                        }
                                    },
                                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                                )

                                // Invisible clickable area at the bottom to focus and place cursor at the end.
                                val minHeight = 400.dp
                                // Converted with the density captured outside the dialog.
                                val measuredHeight = with(density) { textFieldMeasuredHeightPx.floatValue.toDp() }
                                // Half of the viewport height, but at least 200 dp. For example, a
                                // 600 dp viewport gives 300 dp, and a 300 dp viewport gives 400 /
                                // 2 = 200 dp.
                                val areaHeight = measuredHeight.coerceAtLeast(minHeight) / 2
                                // Taps below the text land here rather than on the field. Such a
                                // tap puts the cursor after the last character and then focuses
                                // the field.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(areaHeight)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            onClick = {
                                                // Move cursor to the very end when clicked
                                                textFieldValue = textFieldValue.copy(
                                                    selection = TextRange(textFieldValue.text.length)
                                                )
                                                // Request focus on the field
                                                fieldFocusRequester.requestFocus()
                                            }
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
