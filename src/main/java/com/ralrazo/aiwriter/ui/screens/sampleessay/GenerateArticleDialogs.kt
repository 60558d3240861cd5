/*
 * Drives the sample-essay screen's article-generation dialog from SampleEssayViewModel state. A
 * remembered maximized flag switches it between a compact AlertDialog and a full-screen Dialog.
 * Both forms render GenerateArticleDialogBody, which holds the title field, the key-points field
 * and an animated advanced section with style, scope, material and extra-rule controls; text and
 * option edits go to viewModel update methods. Leaving the dialog goes through onGenerateConfirm,
 * which closes at once when the inputs are blank and otherwise opens a discard prompt. Generation
 * errors are handled once and cleared, and the material picker sits outside the dialog block,
 * sized from the last measured compact height.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.ui.components.QuotaExhaustedDialog
import com.ralrazo.aiwriter.ui.components.isQuotaExhaustedMessage
import com.ralrazo.aiwriter.ui.screens.material.MaterialPickerDialog
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import kotlin.math.min
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.Dp
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.positionInParent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FullscreenExit
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.ContentScopeSection
import com.ralrazo.aiwriter.ui.components.MaterialUsageSection
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import androidx.compose.runtime.State

// Shows the article generation dialog, the generation error toast, the discard
// prompt, the material picker and the quota dialog.
@Composable
internal fun GenerateArticleDialogs(
    viewModel: SampleEssayViewModel,
    onUpgradeMembership: () -> Unit = {},
) {
    // Kept outside the showGenerateDialog block, so the picker flag survives switching between the
    // compact and maximized forms, which both write to it.
    val showTopicMaterialsPicker = remember { mutableStateOf(false) }
    var showQuotaExhaustedDialog by remember { mutableStateOf(false) }
    // Last measured height of the compact AlertDialog in dp. It is passed to MaterialPickerDialog,
    // and 0f means no current measurement.
    var generateDialogHeightDp by remember { mutableStateOf(0f) }
    val context = LocalContext.current
    val density = LocalDensity.current

    // Quota errors open the quota dialog; other errors are shown as a toast.
    LaunchedEffect(viewModel.generateError) {
        // Clearing the error at the end sets the key to null, which restarts this effect; the
        // restarted run stops here. Because the key passes through null, the same message arriving
        // twice still triggers handling twice.
        val msg = viewModel.generateError ?: return@LaunchedEffect
        if (isQuotaExhaustedMessage(msg)) {
            showQuotaExhaustedDialog = true
        } else {
            ToastHelper.show(context, msg)
        }
        viewModel.clearGenerateError()
    }

    if (viewModel.showGenerateDialog) {
        // Remembered inside the if-block, so this state is dropped when the dialog closes. Each
        // new opening reads the setting again, and the dialog starts maximized only when the
        // stored value is exactly 1.
        val dialogMaximized = remember { mutableStateOf(SettingsManager.defaultArticleDialogMaximized == 1) }
        // Starts hidden once dismissVoiceHint or the compact form's dismiss lambda has stored the
        // dismissal in SettingsManager.
        val showVoiceInputHint = remember { mutableStateOf(!SettingsManager.voiceInputHintDismissed) }
        val showDiscardConfirmDialog = remember { mutableStateOf(false) }

        // Reset the measured height once maximized so the picker won't use a stale height
        LaunchedEffect(dialogMaximized.value) {
            if (dialogMaximized.value) generateDialogHeightDp = 0f
        }

        val keyboardController = LocalSoftwareKeyboardController.current
        // Shared by the compact dialog's back or outside dismissal, its cancel button and the
        // maximized form's cancel button, so every way of leaving runs the blank-input check
        // first.
        val onDismissRequest = { onGenerateConfirm(viewModel, showDiscardConfirmDialog) }

        if (dialogMaximized.value) {
            // Keyboard and navigation-bar insets, converted to dp, become bottom padding in the
            // maximized content so the buttons stay above both.
            val imeBottomDp = with(density) { WindowInsets.ime.getBottom(this).toDp() }
            val navBottomDp = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
            // Width fraction of the maximized dialog, derived from the screen width
            val screenWidthDp = LocalConfiguration.current.screenWidthDp
            // Despite its name, this value only scales the maximized button row: end padding is
            // 12dp times (value minus 1), and spacing is 8dp times value. Width 400 gives 1.2
            // (2.4dp padding, 9.6dp spacing). Width 800 gives 776/560 ≈ 1.386 (about 4.6dp and
            // 11.1dp). Width 600 gives 576/560 ≈ 1.029. coerceAtLeast keeps it at 1 or more.
            val newDialogWidthFraction = if (screenWidthDp < 600) 1.2f else ((screenWidthDp - 24f) / min(screenWidthDp - 40f, 560f)).coerceAtLeast(1f)

            // Back press here only leaves maximized mode and returns to the AlertDialog form; it
            // does not close the generation flow. usePlatformDefaultWidth is off so the surface
            // can fill the screen.
            Dialog(
                onDismissRequest = { dialogMaximized.value = false },
                properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
            ) {
                GenerateArticleDialogSurface(
                    navBottomDp,
                    imeBottomDp,
                    newDialogWidthFraction,
                    keyboardController,
                    dialogMaximized,
                    showVoiceInputHint,
                    viewModel,
                    showTopicMaterialsPicker,
                    onDismissRequest
                )
            }
        } else {
            // The AlertDialog is at least 550dp tall. Each layout pass stores its height in dp,
            // for example 1650px at density 3 gives 550f. Zero heights are ignored so a transient
            // empty layout cannot overwrite a real value.
            AlertDialog(
                onDismissRequest = onDismissRequest,
                modifier = Modifier
                    .heightIn(min = 550.dp)
                    .onGloballyPositioned { coords ->
                        val heightPx = coords.size.height.toFloat()
                        val dp = with(density) { heightPx.toDp().value }
                        if (dp > 0f) generateDialogHeightDp = dp
                    },
                title = { GenerateArticleHeader(viewModel, keyboardController, dialogMaximized) },
                text = { GenerateArticleHintBox(viewModel, showTopicMaterialsPicker, showVoiceInputHint) },
                confirmButton = { ConfirmButtonsContent(viewModel) },
                dismissButton = { DismissButtonContent(viewModel, onDismissRequest) },
                properties = DialogProperties(dismissOnClickOutside = false)
            )
        }

        // Rendered for both forms. Confirm hides the prompt and then closes the generation dialog
        // through the two-argument onGenerateDismiss; dismiss only hides the prompt.
        DiscardChangesConfirmDialog(
            visible = showDiscardConfirmDialog.value,
            onConfirm = { onGenerateDismiss(viewModel, showDiscardConfirmDialog) },
            onDismiss = { hideConfirm(showDiscardConfirmDialog) }
        )
    }

    // onConfirm lets the viewModel consume the picker's result; closing the picker only lowers the
    // flag.
    MaterialPickerDialog(
        visible = showTopicMaterialsPicker.value,
        profileId = viewModel.profileId,
        dialogHeightDp = generateDialogHeightDp,
        onDismiss = { hidePicker(showTopicMaterialsPicker) },
        onConfirm = { consumePickerResult(viewModel) }
    )

    if (showQuotaExhaustedDialog) {
        // Confirm also calls the caller's onUpgradeMembership. Dismiss only hides this dialog.
        QuotaExhaustedDialog(
            onConfirm = {
                showQuotaExhaustedDialog = false
                onUpgradeMembership()
            },
            onDismiss = { showQuotaExhaustedDialog = false }
        )
    }
}

private fun emptyClick() { }

private fun getFlag3(
    isOpen: MutableState<Boolean>,
): Boolean = isOpen.value

private fun setFlag4(
    isOpen: MutableState<Boolean>,
    `value`: Boolean,
) {
    isOpen.value = `value`
}

private fun getFlag6(
    isOpen: MutableState<Boolean>,
): Boolean = isOpen.value

private fun setFlag7(
    isOpen: MutableState<Boolean>,
    `value`: Boolean,
) {
    isOpen.value = `value`
}

private fun setFraction10(
    progress: MutableState<Float>,
    `value`: Float,
) {
    progress.value = `value`
}

private fun getFraction9(
    progress: MutableState<Float>,
): Float = progress.value

private fun getFlag13(
    isOpen: MutableState<Boolean>,
): Boolean = isOpen.value

private fun setFlag14(
    isOpen: MutableState<Boolean>,
    `value`: Boolean,
) {
    isOpen.value = `value`
}

private fun getFlag16(
    isOpen: MutableState<Boolean>,
): Boolean = isOpen.value

private fun setFlag17(
    isOpen: MutableState<Boolean>,
    `value`: Boolean,
) {
    isOpen.value = `value`
}

private fun getFlag19(
    isOpen: MutableState<Boolean>,
): Boolean = isOpen.value

private fun setFlag20(
    isOpen: MutableState<Boolean>,
    `value`: Boolean,
) {
    isOpen.value = `value`
}

// Closes right away when every input is blank; otherwise raises the given flag instead.
private fun onGenerateConfirm(
    model: SampleEssayViewModel,
    confirmOpen: MutableState<Boolean>,
) {
    // Only title, key points and extra rule are checked. Whitespace-only text counts as blank, so
    // "  " with two empty fields closes without asking.
    if (
        model.generateTitle.isBlank() &&
        model.generateContent.isBlank() &&
        model.generateExtraRule.isBlank()
    ) {
        model.dismissGenerateDialog()
    } else {
        // Raises the discard prompt's flag; the generation dialog stays open until the prompt is
        // confirmed.
        setFlag20(confirmOpen, true)
    }
}

private fun onGenerateDismiss(isOpen: MutableState<Boolean>) {
    setFlag14(isOpen, false)
}

/**
 * Hosts the maximized form. It fills the Dialog window with a surface in the theme's dialogBg
 * color, with only the top corners rounded, and passes its arguments in order to
 * generateArticleDialogContent. There sizeA and sizeB become the navigation and keyboard bottom
 * padding, sizeC the button spacing factor, isOpen the maximized flag, progress the voice-hint
 * flag and isBusy the picker flag.
 */
@Composable
private fun GenerateArticleDialogSurface(
    sizeA: Dp,
    sizeB: Dp,
    sizeC: Float,
    controller: SoftwareKeyboardController?,
    isOpen: MutableState<Boolean>,
    progress: MutableState<Boolean>,
    model: SampleEssayViewModel,
    isBusy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val dim: Color = LocalAppColors.current.dialogBg
    val block: @Composable (() -> Unit) =
        {
            generateArticleDialogContent(
                sizeA,
                sizeB,
                sizeC,
                controller,
                isOpen,
                progress,
                model,
                isBusy,
                onClose,
            )
        }
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape =
            RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = dim,
        content = block ,
    )
}

// Content of the generate-article dialog: the title row with its icon, the animated spacer,
// the body with the floating hint bar and the button row.
@Composable
private fun generateArticleDialogContent(
    bottomPadding: Dp,
    imeBottomPadding: Dp,
    actionSpacingBoost: Float,
    keyboardController: SoftwareKeyboardController?,
    isKeyboardOpen: MutableState<Boolean>,
    hintVisible: MutableState<Boolean>,
    viewModel: SampleEssayViewModel,
    isContentClicked: MutableState<Boolean>,
    onDismissRequest: () -> Unit
) {
    // The inset padding is applied before the 12/16dp inner padding, so the inner padding is added
    // on top of the keyboard and navigation-bar space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = bottomPadding + imeBottomPadding)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "生成文章", style = MaterialTheme.typography.titleMedium)
            // A fresh interaction source with indication = null gives the icon no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Tapping the corner-mark icon hides the keyboard and then clears the maximized flag,
            // which swaps back to the compact AlertDialog on the next composition.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { hideKeyboardThenClose(keyboardController, isKeyboardOpen) }
                    ),
                contentAlignment = Alignment.Center
            ) {
                val dotColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(modifier = Modifier.size(10.dp)) {
                    drawCornerMarks(dotColor)
                }
            }
        }

        // The gap under the title animates over 250ms between 24dp while the voice-input hint
        // shows and 8dp after it is dismissed.
        val animatedSpacerHeight by animateDpAsState(
            targetValue = if (hintVisible.value) 24.dp else 8.dp,
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(animatedSpacerHeight))

        // weight(1f) gives the body all height left after the title and buttons, so the button row
        // stays pinned at the bottom while the body scrolls.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // true selects the maximized layout rules inside the body. The lambda asks the
            // viewModel to prepare the picker and then shows it.
            GenerateArticleDialogBody(
                viewModel,
                true,
                { openPickerAndShow(viewModel, isContentClicked) }
            )
            // Placed after the body in the same Box, so the hint bar draws over the top of the
            // fields instead of pushing them down.
            FloatingHintBar(
                hintVisible.value,
                "搭配语音输入法，写作更高效",
                { dismissVoiceHint(hintVisible) },
                Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // End padding and button spacing scale with actionSpacingBoost
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp * (actionSpacingBoost - 1f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp * actionSpacingBoost, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel comes first, and with Arrangement.End both buttons sit at the right edge.
            GenerateArticleDialogDismissButton(viewModel, onDismissRequest)
            GenerateArticleDialogConfirmButtons(viewModel)
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

// Click handlers, a small canvas drawing helper, a measuring helper and the header row of the
// article dialog. The header's icon is drawn by drawSparkIcon(color: Color, drawScope: DrawScope).
@Composable
internal fun GenerateArticleHeader(
    uiViewModel: SampleEssayViewModel,
    keyboardController: SoftwareKeyboardController?,
    showSettingsSheet: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "生成文章",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        val settingsSource = remember { MutableInteractionSource() }
        // Disabled while generating. A tap hides the keyboard and then sets the passed flag to
        // true; the caller passes the maximized flag, so this switches to the full-screen Dialog.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(
                    interactionSource = settingsSource,
                    indication = null,
                    enabled = !uiViewModel.isGenerating
                ) {
                    keyboardController?.hide()
                    showSettingsSheet.value = true
                },
            contentAlignment = Alignment.Center
        ) {
            val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            Canvas(
                modifier = Modifier.size(10.dp)
            ) {
                // Draws the outward-pointing marks that stand for the maximize action.
                drawSparkIcon(color, this)
            }
        }
    }
}

/**
 * Hiding the keyboard before changing the flag avoids leaving the IME open while the window
 * changes form.
 */
internal fun hideKeyboardThenClose(keyboardController: SoftwareKeyboardController?, showSettingsSheet: MutableState<Boolean>) {
    keyboardController?.hide()
    showSettingsSheet.value = false
}

/**
 * Draws two L-shaped pairs in dp converted through drawScope. The first starts at (5.7, 4.3) and
 * runs right to x = 10.5 and up to y = -0.5. The second starts at (4.3, 5.7) and runs left to x =
 * -0.5 and down to y = 10.5. In the 10dp canvas, each stroke ends 0.5dp past an edge.
 */
internal fun drawSparkIcon(color: Color, drawScope: DrawScope) {
    val lineW = with(drawScope) { 1.8f.dp.toPx() }
    val len = with(drawScope) { 4.8f.dp.toPx() }
    val sx = with(drawScope) { 5.7f.dp.toPx() }
    val sy = with(drawScope) { 4.3f.dp.toPx() }
    drawScope.drawLine(
        color = color,
        start = Offset(sx, sy),
        end = Offset(sx + len, sy),
        strokeWidth = lineW
    )
    drawScope.drawLine(
        color = color,
        start = Offset(sx, sy),
        end = Offset(sx, sy - len),
        strokeWidth = lineW
    )
    val sx2 = with(drawScope) { 4.3f.dp.toPx() }
    val sy2 = with(drawScope) { 5.7f.dp.toPx() }
    drawScope.drawLine(
        color = color,
        start = Offset(sx2, sy2),
        end = Offset(sx2 - len, sy2),
        strokeWidth = lineW
    )
    drawScope.drawLine(
        color = color,
        start = Offset(sx2, sy2),
        end = Offset(sx2, sy2 + len),
        strokeWidth = lineW
    )
}

/**
 * The viewModel is prepared before the flag makes MaterialPickerDialog visible.
 */
internal fun openPickerAndShow(uiViewModel: SampleEssayViewModel, showPickerSheet: MutableState<Boolean>) {
    uiViewModel.openMaterialPicker()
    showPickerSheet.value = true
}

/**
 * Also persisted, so the hint starts hidden in every later opening of the dialog.
 */
internal fun dismissVoiceHint(hintVisible: MutableState<Boolean>) {
    hintVisible.value = false
    SettingsManager.voiceInputHintDismissed = true
}

internal fun measureHeightToDp(layoutCoordinates: LayoutCoordinates, density: Density, popupTriggerHeightDp: MutableState<Float>) {
    if (layoutCoordinates.size.height > 0) {
        popupTriggerHeightDp.value = with(density) { layoutCoordinates.size.height.toDp() }.value
    }
}

// Draws short corner marks at the top-right and bottom-left corners.
private fun DrawScope.drawCornerMarks(color: Color) {
    // In a 10dp canvas, the top-right pair meets at the exact corner (10, 0) and runs to (5.2, 0)
    // and (10, 4.8). The bottom-left pair meets 3dp in, at (3, 7), and runs to (7.8, 7) and (3,
    // 2.2).
    val strokeWidth = 1.5.dp.toPx()
    val markLength = 4.8.dp.toPx()
    drawLine(color, Offset(size.width, 0f), Offset(size.width - markLength, 0f), strokeWidth)
    drawLine(color, Offset(size.width, 0f), Offset(size.width, markLength), strokeWidth)
    val inset = 3.dp.toPx()
    val left = inset
    val bottom = size.height - 3.dp.toPx()
    drawLine(color, Offset(left, bottom), Offset(left + markLength, bottom), strokeWidth)
    drawLine(color, Offset(left, bottom), Offset(left, bottom - markLength), strokeWidth)
}

/**
 * Fills the AlertDialog confirm slot with the same buttons the maximized row uses.
 */
@Composable
private fun ConfirmButtonsContent(model: SampleEssayViewModel) {
        GenerateArticleDialogConfirmButtons(model)
}

/**
 * Fills the AlertDialog dismiss slot, so cancel goes through the caller's onDismiss, which is the
 * blank-check handler.
 */
@Composable
private fun DismissButtonContent(
    model: SampleEssayViewModel,
    onDismiss: () -> Unit
) {
        GenerateArticleDialogDismissButton(model, onDismiss)
}

@Composable
private fun GenerateArticleHintBox(
    model: SampleEssayViewModel,
    showPicker: MutableState<Boolean>,
    hintVisible: MutableState<Boolean>
) {
    // 用 Box 包住一个占位容器，让 FloatingHintBar 用 Modifier.align(...) 走 Box 作用域的 align 重载
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // Remembered per model instance. Like openPickerAndShow, it prepares the picker in the
        // viewModel before raising the flag.
        val onCaretButtonClick = remember(model) { { model.openMaterialPicker(); showPicker.value = true } }
        // false selects the compact layout rules: a minimum width of 432dp, fixed key-point
        // heights and no scroll on material selection.
        GenerateArticleDialogBody(
            model,
            false,
            onCaretButtonClick
        )
        // Remembered without keys, so it keeps the hintVisible captured on first composition. It
        // hides the hint and stores the dismissal, as dismissVoiceHint does.
        val dismiss = remember { { hintVisible.value = false; SettingsManager.voiceInputHintDismissed = true } }
        FloatingHintBar(
            visible = hintVisible.value,
            text = "搭配语音输入法，写作更高效",
            onDismiss = dismiss,
            modifier = Modifier.align(Alignment.TopStart)
        )
    }
}

private fun onGenerateDismiss(
    model: SampleEssayViewModel,
    showDialog: MutableState<Boolean>
) {
    // The prompt is hidden before the viewModel closes the dialog, so it does not linger over a
    // closing window.
    showDialog.value = false
            model.dismissGenerateDialog()
}

private fun hideGenerateDialog(
    showDialog: MutableState<Boolean>
) {
    showDialog.value = false
}

private fun hidePicker(
    showPicker: MutableState<Boolean>
) {
    showPicker.value = false
}

private fun consumePickerResult(
    model: SampleEssayViewModel
) {
    model.consumeMaterialPickerResult()
}

private fun confirmAndRun(
    applyBlock: () -> Unit,
    showConfirm: MutableState<Boolean>
) {
    showConfirm.value = false
    applyBlock()
}

/**
 * Used when the discard prompt is cancelled; the generation dialog and its inputs stay as they
 * were.
 */
private fun hideConfirm(
    showConfirm: MutableState<Boolean>
) {
    showConfirm.value = false
}

/**
 * Scrollable body shared by both dialog forms. Its onDismiss callback is not used for closing; it
 * is passed to the options section as the material-click action that opens the picker.
 */
@Composable
private fun GenerateArticleDialogBody(
    model: SampleEssayViewModel,
    isMaximized: Boolean,
    onDismiss: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Top of the advanced-options row, relative to the scrolled column, in px. It is read as the
    // scroll target when the section expands.
    var advancedOptionsTopPx by remember { mutableFloatStateOf(0f) }
    // Starts equal to the current value, so composing with the section already expanded does not
    // trigger a scroll.
    var wasAdvancedExpanded by remember { mutableStateOf(model.generateAdvancedExpanded) }

    // 展开高级选项时，自动滚动到可见区域
    LaunchedEffect(model.generateAdvancedExpanded) {
        val expanded = model.generateAdvancedExpanded
        // Scrolls only on a false-to-true change. The 350ms wait outlasts the 300ms expand
        // animation so the scroll lands on the final layout; for example, a row top of 800px
        // scrolls to 800.
        if (expanded && !wasAdvancedExpanded) {
            delay(350)
            val targetY = advancedOptionsTopPx.toInt()
            scrollState.animateScrollTo(targetY)
        }
        wasAdvancedExpanded = expanded
    }

    // 引用资料勾选增加后，自动滚动使资料区域可见
    var scrollContentTopPx by remember { mutableFloatStateOf(0f) }
    var materialSectionTopPx by remember { mutableFloatStateOf(0f) }
    var prevMaterialCount by remember { mutableStateOf(-1) }
    LaunchedEffect(model.generateSelectedMaterialIds.size) {
        val currentCount = model.generateSelectedMaterialIds.size
        // Runs only in the maximized form. prevMaterialCount starts at -1, so the first run just
        // records the count, and only a later increase scrolls; deselecting never scrolls.
        if (isMaximized && currentCount > 0 && prevMaterialCount >= 0
            && currentCount > prevMaterialCount
        ) {
            delay(350) // 等待展开动画完成
            // Converts the section's root position to a content offset. With the section at 1200px
            // in root, the viewport top at 300px and a current scroll of 200, the target is 1100.
            // Negative results clamp to 0.
            val targetScroll = (materialSectionTopPx -
                    scrollContentTopPx + scrollState.value)
                .toInt().coerceAtLeast(0)
            scrollState.animateScrollTo(targetScroll)
        }
        prevMaterialCount = currentCount
    }

    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val materialColumnHeight = remember { mutableFloatStateOf(0f) }

    // onGloballyPositioned sits before verticalScroll, so scrollContentTopPx is the viewport's
    // top, which does not move with scrolling. That is why the calculation above adds
    // scrollState.value.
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
            // Each selected title is wrapped in book-title marks and joined with no separator, so
            // ["A", "B"] shows as 《A》《B》.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
                        append("文风参照: ")
                    }
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
                        append(model.selectedEssayTitles.joinToString("") { title -> "《$title》" })
                    }
                },
            )
            Spacer(modifier = Modifier.height(2.dp))
        }

        // ── 区域一：用户输入 ──
        OutlinedTextField(
            value = model.generateTitle,
            onValueChange = { updateTitle(model, it) },
            label = { Text("文章标题（可选）") },
            supportingText = {
                if (model.generateTitle.isNotBlank()) {
                    // Counts non-whitespace characters only, so " 春 天 " shows 2. The counter is
                    // hidden while the title is blank.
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
            // Heights are in dp as floats, and coupled is checked before expanded. For an 800dp
            // screen, maximized gives 256 when coupled, 496 when expanded and 360 otherwise.
            // Compact gives 200, 363 and 260 respectively.
            isMaximized && model.generateKeyPointsCoupled -> screenHeight.value * 0.32f
            isMaximized && model.generateKeyPointsExpanded -> screenHeight.value * 0.62f
            !isMaximized && model.generateKeyPointsCoupled -> 200f
            !isMaximized && model.generateKeyPointsExpanded -> 363f
            !isMaximized -> 260f
            else -> screenHeight.value * 0.45f
        }
        // Animates over 300ms between targets and is applied as keyPointsHeight.dp, so switching
        // modes resizes the field smoothly.
        val keyPointsHeight by animateFloatAsState(
            targetValue = keyPointsHeightTarget,
            animationSpec = tween(300),
        )
        // Follows the same precedence as the height: coupled beats expanded. The maximized form
        // allows 20, 40 or 32 lines, and the compact form 12, 24 or 16.
        val keyPointsMaxLines = when {
            isMaximized && model.generateKeyPointsCoupled -> 20
            isMaximized && model.generateKeyPointsExpanded -> 40
            isMaximized -> 32
            model.generateKeyPointsCoupled -> 12
            model.generateKeyPointsExpanded -> 24
            else -> 16
        }

        // The field is disabled while generating and capped at 1000 characters. Its reported
        // visual line count is written straight to the viewModel.
        FullscreenableTextField(
            value = model.generateContent,
            onValueChange = { updateContent(model, it) },
            label = "文章要点（建议填写）",
            modifier = Modifier
                .fillMaxWidth()
                .height(keyPointsHeight.dp),
            enabled = !model.isGenerating,
            maxChars = 1000,
            maxLines = keyPointsMaxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingText = {
                if (model.generateContent.isNotBlank()) {
                    // Unlike the title counter, this counts non-whitespace characters without
                    // trimming first; the result is the same either way.
                    Text(
                        text = "${model.generateContent.count { !it.isWhitespace() }} 字",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                }
            },
            onLinesChanged = { setKeyPointsVisualLines(model, it) },
            overlayContent = {
                keyPointsToggle(model)
                if (model.isGenerating) {
                    // While generating, a spinner is centered over the field on top of the
                    // disabled text.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            },
        )

        Spacer(modifier = Modifier.height(3.dp))

        // ── 高级选项 ──
        Row(
            modifier = Modifier
                .onGloballyPositioned { advancedOptionsTopPx = it.positionInParent().y }
                .clickable(enabled = !model.isGenerating, onClick = {
                    toggleAdvancedExpanded(softwareKeyboardController, model)
                })
                .padding(top = 2.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The enclosing row stores its top relative to the scrolled column for the expand
            // scroll. Its click is disabled while generating and hides the keyboard before
            // flipping the expanded state.
            Text(
                text = "高级选项",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The triangle glyph mirrors the expanded state: pointing down when open, right when
            // closed.
            Text(
                text = if (model.generateAdvancedExpanded) "▼" else "▶",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The 300ms enter animation is what the two 350ms delays above wait out before scrolling.
        AnimatedVisibility(
            visible = model.generateAdvancedExpanded,
            enter = expandVertically(animationSpec = tween(300)) + fadeIn(animationSpec = tween(300)),
            exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(250)),
        ) {
            // Records the section's root-relative top. The material-selection scroll compares it
            // with the viewport top.
            Box(Modifier.onGloballyPositioned { materialSectionTopPx = it.positionInRoot().y }) {
                // Called inside AnimatedVisibility's content, which supplies the
                // AnimatedVisibilityScope receiver this function needs.
                GenerateArticleOptionsContent(model, isMaximized, screenHeight.value, materialColumnHeight, onDismiss)
            }
        }
    }
}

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
    actualParentY.floatValue = coordinates.positionInParent().y
}

private fun recordRootOffsetY(
    state: MutableFloatState,
    coordinates: LayoutCoordinates
) {
    state.floatValue = coordinates.positionInRoot().y
}

/**
 * The keyboard is hidden first so the expanding section is not laid out under the IME. The new
 * value is the inverse of the current one.
 */
private fun toggleAdvancedExpanded(
    keyboardController: SoftwareKeyboardController?,
    viewModel: SampleEssayViewModel
) {
    keyboardController?.hide()
    viewModel.updateGenerateAdvancedExpanded(!viewModel.generateAdvancedExpanded)
}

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

/**
 * Written directly to the viewModel property rather than through an update method.
 */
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
    Text("${viewModel.generateTitle.length}/80")
}

@Composable
private fun contentCounter(viewModel: SampleEssayViewModel) {
    Text("${viewModel.generateContent.length}/1000")
}

/**
 * BoxScope lets the toggle align to the bottom-end of the text field's overlay. The outer 22dp
 * bottom padding lies outside the click area, and the 4dp/2dp padding inside it enlarges the touch
 * target. Clicks are ignored while generating.
 */
@Composable
private fun BoxScope.keyPointsToggle(viewModel: SampleEssayViewModel) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 22.dp)
            .clickable(enabled = !viewModel.isGenerating) {
                toggleKeyPoints(viewModel)
            }
            .padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The accessibility label follows the expanded state: collapse when expanded, expand
        // otherwise.
        val iconDescription = if (viewModel.generateKeyPointsExpanded) {
            "收起文章要点"
        } else {
            "展开文章要点"
        }
        // Rotation is set in the graphicsLayer block, so it reads generateKeyPointsExpanded at
        // layer time and turns the arrow 180 degrees when expanded.
        val iconModifier = Modifier
            .size(18.dp)
            .graphicsLayer {
                keyPointsRotation(
                    viewModel = viewModel, layerScope = this
                )
            }

        // While coupled, an extra arrow that never rotates is drawn before the rotating one.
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

// Settings content shown inside the generate-article dialog's animated section
@Composable
fun AnimatedVisibilityScope.GenerateArticleOptionsContent(
    model: SampleEssayViewModel,
    isFullscreen: Boolean,
    screenHeight: Float,
    columnHeight: MutableFloatState,
    onMaterialClick: () -> Unit
) {
    // Every control in this column is disabled while the viewModel is generating.
    Column(modifier = Modifier) {
        StyleTendencySection(
            model.generateStyleTendency,
            { onStyleTendencyChanged(model, it) },
            !model.isGenerating
        )
        Spacer(modifier = Modifier.height(0.dp))
        // The last argument is only whether TokenManager.userType equals 0.
        ContentScopeSection(
            model.generateContentScope,
            { onContentScopeChanged(model, it) },
            !model.isGenerating,
            TokenManager.userType == 0
        )
        Spacer(modifier = Modifier.height(2.dp))
        // Stores the material column's height in px, not dp, into the state passed from the body.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { onColumnPositioned(columnHeight, it) }
        ) {
            // Receives only the count of selected material IDs, not the IDs. onMaterialClick is
            // the body's callback that prepares and shows the picker.
            MaterialUsageSection(
                model.generateMaterials,
                model.generateSelectedMaterialIds.size,
                model.generateMaterialDropdownExpanded,
                { onMaterialDropdownExpandedChanged(model, it) },
                model.generateMaterialUsageMode,
                { onMaterialUsageModeChanged(model, it) },
                onMaterialClick,
                !model.isGenerating
            )
        }
        // The gap under the material section is 2dp when materials are selected and 1dp otherwise.
        if (model.generateSelectedMaterialIds.isNotEmpty()) {
            Spacer(modifier = Modifier.height(2.dp))
        } else {
            Spacer(modifier = Modifier.height(1.dp))
        }
        // Kept only while this section is composed. Once the section collapses and its exit
        // animation ends, the content leaves composition and the flag starts false again.
        val fullscreenState = remember { mutableStateOf(false) }
        // Field height depends on dialog fullscreen mode and the field's own expanded state
        val textFieldHeight = when {
            // For an 800dp screen, the maximized dialog gives 240dp when the field is expanded and
            // 144dp otherwise. The compact dialog gives a fixed 170dp or 90dp.
            isFullscreen && fullscreenValue(fullscreenState) -> (0.3f * screenHeight).dp
            isFullscreen -> (0.18f * screenHeight).dp
            fullscreenValue(fullscreenState) -> 170.dp
            else -> 90.dp
        }
        // 14 lines only when both the dialog and the field are enlarged, and 3 when neither is.
        // The mixed cases get 8.
        val maxLines = when {
            isFullscreen && fullscreenValue(fullscreenState) -> 14
            !isFullscreen && !fullscreenValue(fullscreenState) -> 3
            else -> 8
        }
        // Positional arguments are value, change handler, label, modifier, enabled (false while
        // generating), a 1000-character cap and maxLines.
        FullscreenableTextField(
            model.generateExtraRule,
            { onExtraRuleChanged(model, it) },
            "生成要求",
            Modifier.fillMaxWidth().height(textFieldHeight),
            !model.isGenerating,
            1000,
            maxLines,
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            supportingText = { ExtraRuleSupportingContent(model) },
            overlayContent = { ExtraRuleTrailingContent(model, fullscreenState) }
        )
    }
}

// Callbacks and slot contents used by the generate-article options content

fun onColumnPositioned(columnHeight: MutableFloatState, coords: LayoutCoordinates) {
    columnHeight.floatValue = coords.size.height.toFloat()
}

fun onMaterialUsageModeChange(model: SampleEssayViewModel, mode: Int) {
    model.updateGenerateMaterialUsageMode(mode)
}

fun fullscreenValue(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

@Composable
fun ExtraRuleSupportingContent(model: SampleEssayViewModel) {
    // Counts every character, whitespace included, and turns the error color above 1000. For
    // example, 1000 shows normally and 1001 shows in red.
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
    // Two buttons share the top-end corner, and exactly one is visible at rest. Each fades while
    // the flag flips, so both may show briefly. Exit sets the field's fullscreen flag to false.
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
    // Shown while the field is not enlarged; tapping it sets the flag that the height and maxLines
    // rules read.
    AnimatedVisibility(
        visible = !fullscreenState.value,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.TopEnd)
    ) {
        IconButton(onClick = { fullscreenState.value = true }) { Icon(imageVector = Icons.Filled.Fullscreen, contentDescription = "全屏") }
    }
}

// Helpers of the generate-article dialog: text-field callbacks, the expand arrow,
// the confirm and dismiss buttons and small state accessors.
private fun onStyleTendencyChanged(model: SampleEssayViewModel, idx: Int) { model.updateGenerateStyleTendency(idx) }

private fun onContentScopeChanged(model: SampleEssayViewModel, idx: Int) { model.updateGenerateContentScope(idx) }

private fun updateOffsetY(offset: MutableFloatState, coords: LayoutCoordinates) { offset.floatValue = coords.positionInRoot().y }

private fun onMaterialDropdownExpandedChanged(model: SampleEssayViewModel, expanded: Boolean) { model.updateGenerateMaterialDropdownExpanded(expanded) }

private fun onMaterialUsageModeChanged(model: SampleEssayViewModel, modeIdx: Int) { model.updateGenerateMaterialUsageMode(modeIdx) }

private var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(v) { value = v }

private fun onExtraRuleChanged(model: SampleEssayViewModel, it: String) { model.updateGenerateExtraRule(it) }

@Composable
private fun ExtraRuleCounter(model: SampleEssayViewModel) {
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
    // Disabled during generation, so submitGenerate cannot run twice at once. While generating, a
    // 16dp spinner precedes the label inside the disabled button.
    TextButton(
        onClick = { model.submitGenerate() },
        enabled = !model.isGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) {
        if (model.isGenerating) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("智能生成")
    }
}

@Composable
private fun GenerateArticleDialogDismissButton(model: SampleEssayViewModel, onDismiss: () -> Unit) {
    // Also disabled while generating, so cancel cannot reach the blank-input check or the discard
    // prompt mid-generation.
    TextButton(
        onClick = onDismiss,
        enabled = !model.isGenerating,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    ) { Text("取消") }
}

private val State<Dp>.valueValue: Float
    get() = value.value

private val State<Float>.value2: Float
    get() = value
