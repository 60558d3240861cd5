/*
 * Renders the free-writing form backed by RecentGeneratedViewModel in one of two shells: a
 * full-screen Dialog while a local maximize flag is true, or an AlertDialog otherwise. The flag is
 * seeded from SettingsManager and flipped by the corner icons in each header. Both shells place
 * the same FreeWritingDialogBody, a scrolling column whose controls write every edit straight into
 * the view model, most of them disabled while isFreeWritingGenerating is true. UI-only flags live
 * in MutableState objects remembered in FreeWritingDialogs and handed down so children can flip
 * them. The material picker, essay picker and quota dialog are composed outside the
 * showFreeWritingDialog check, and view-model errors are shown once and then cleared.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import com.ralrazo.aiwriter.ui.components.FloatingHintBar
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.positionInParent
import androidx.compose.animation.AnimatedVisibilityScope
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.ui.components.ContentScopeSection
import com.ralrazo.aiwriter.ui.components.MaterialUsageSection
import com.ralrazo.aiwriter.ui.components.StyleTendencySection
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton

// Shows the free-writing dialog, either maximized or as a standard alert dialog,
// together with the discard confirmation, material, essay and quota dialogs.
@Composable
fun FreeWritingDialogs(
  viewModel: RecentGeneratedViewModel,
  onClose: () -> Unit = {},
  onDiscard: () -> Unit = {},
) {
  val context = LocalContext.current
  // These flags and the measured height are remembered outside the showFreeWritingDialog branch,
  // so they survive the main dialog closing and reopening and can drive the pickers composed at
  // the end.
  val showMaterialPicker = remember { mutableStateOf(false) }
  val showQuotaExhaustedDialog = remember { mutableStateOf(false) }
  // Height in dp of the standard AlertDialog, written by updateHeightFromCoords and handed to both
  // pickers as their height limit; it is reset to 0 while maximized.
  val dialogHeightDp = remember { mutableStateOf(0f) }
  val density = LocalDensity.current

  val freeWritingError = viewModel.freeWritingError
  // Keyed on the error value: a message matching isQuotaExhaustedMessage raises the quota dialog,
  // any other message becomes a toast, and either way the view model is asked to clear it
  // afterwards.
  LaunchedEffect(freeWritingError) {
    viewModel.freeWritingError?.let { error ->
      if (isQuotaExhaustedMessage(error)) {
        showQuotaExhaustedDialog.value = true
      } else {
        ToastHelper.show(context, error)
      }
      viewModel.clearFreeWritingError()
    }
  }

  // Everything in this branch, including the discard prompt, is composed only while the view model
  // reports the dialog as shown.
  if (viewModel.showFreeWritingDialog) {
    // These remembers sit inside the branch, so they are dropped when the dialog hides and
    // re-seeded on the next open: a stored value of 1 starts maximized, and the voice hint shows
    // until it has been dismissed once.
    val isMaximized = remember { mutableStateOf(SettingsManager.defaultArticleDialogMaximized == 1) }
    val voiceInputHintVisible = remember { mutableStateOf(!SettingsManager.voiceInputHintDismissed) }
    val isDiscardDialogShown = remember { mutableStateOf(false) }
    val isMaximizedValue = isMaximized.value

    // A maximized dialog has no measured height to hand to the pickers.
    LaunchedEffect(isMaximizedValue) {
      if (isMaximized.value) {
        dialogHeightDp.value = 0f
      }
    }

    val keyboardController = LocalSoftwareKeyboardController.current

    // Shared by the AlertDialog's dismiss request, the AlertDialog cancel slot and the maximized
    // cancel button; it closes at once when nothing was typed and otherwise raises the discard
    // prompt.
    val onDiscardClick: () -> Unit = { onFreeWritingDismissRequest(viewModel, isDiscardDialogShown) }

    if (isMaximized.value) {
      // Insets are read in px and converted to dp, so the maximized content can pad its bottom by
      // the keyboard and navigation-bar heights.
      val imeBottomDp = with(density) { WindowInsets.ime.getBottom(this).toDp() }
      val navigationBottomDp = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
      val configuration = LocalConfiguration.current
      val screenWidthDp = configuration.screenWidthDp.toFloat()
      val cardOuterPaddingDp = 12f
      val dialogHorizontalPaddingDp = 40f
      val dialogContentMaxWidthDp = 560f
      // Below 600dp the factor is fixed at 1.2; otherwise it is the screen width less two 12dp
      // margins, divided by the smaller of the screen width less 40dp and 560dp, but never below
      // 1. Example: 800dp gives 776 / 560 ≈ 1.39, and 600dp gives 576 / 560 ≈ 1.03.
      val dialogWidthFactor = if (screenWidthDp < 600f) {
        1.2f
      } else {
        ((screenWidthDp - cardOuterPaddingDp * 2f) /
          min(
            screenWidthDp - dialogHorizontalPaddingDp,
            dialogContentMaxWidthDp,
          )
        ).coerceAtLeast(1f)
      }

      // A back press on the maximized dialog only clears the maximize flag, dropping to the
      // AlertDialog with the form kept in the view model. Outside clicks are ignored, and the
      // platform default width is off so the Surface can fill the window.
      Dialog(
        onDismissRequest = { dismissMaximizedDialog(isMaximized) },
        properties = DialogProperties(
          dismissOnClickOutside = false,
          usePlatformDefaultWidth = false,
        ),
      ) {
        // Positional arguments: the IME inset, the navigation inset and the width factor fill the
        // first three Float slots in that order, whatever those parameters are called downstream.
        FreeWritingDialogSurface(
          imeBottomDp.value,
          navigationBottomDp.value,
          dialogWidthFactor,
          keyboardController,
          isMaximized,
          voiceInputHintVisible,
          viewModel,
          showMaterialPicker,
          onDiscardClick,
          onDiscard,
        )
      }
    } else {
      // In the standard layout a back press goes through the discard check, outside clicks do
      // nothing, and every layout pass records the dialog height for the pickers. The 550dp
      // minimum keeps that height from dropping below 550.
      AlertDialog(
        onDismissRequest = onDiscardClick,
        title = { FreeWritingTitleRow(viewModel, keyboardController, isMaximized) },
        text = { VoiceInputHintOverlay(viewModel, showMaterialPicker, voiceInputHintVisible) },
        confirmButton = { FreeWritingDialogConfirmSlot(viewModel, onDiscard) },
        dismissButton = { FreeWritingDialogDismissSlot(viewModel, onDiscardClick) },
        properties = DialogProperties(
          dismissOnClickOutside = false,
        ),
        modifier = Modifier
          .heightIn(min = 550.dp)
          .onGloballyPositioned { coordinates ->
            updateHeightFromCoords(density, dialogHeightDp, coordinates)
          },
      )
    }

    // Confirming hides this prompt and dismisses the whole free-writing dialog through the view
    // model; dismissing hides only the prompt and leaves the form open.
    DiscardChangesConfirmDialog(
      visible = isDiscardDialogShown.value,
      onConfirm = { closeFreeWritingDialog(viewModel, isDiscardDialogShown) },
      onDismiss = { hideFreeWritingDialog(isDiscardDialogShown) },
    )
  }

  // Composed regardless of showFreeWritingDialog. The profile id is passed as text via toString(),
  // and in this code only onDismiss clears showMaterialPicker, while onConfirm asks the view model
  // to consume the picked result.
  MaterialPickerDialog(
    visible = showMaterialPicker.value,
    profileId = viewModel.freeWritingProfileId.toString(),
    dialogHeightDp = dialogHeightDp.value,
    onDismiss = { hideMaterialPicker(showMaterialPicker) },
    onConfirm = { consumeMaterialPickerResult(viewModel) },
  )

  // Visibility comes from the view model rather than a local flag. The current essay and profile
  // selection is pre-filled, and the four confirm values are forwarded unchanged through
  // confirmEssayPick.
  EssayPickerDialog(
    visible = viewModel.showEssayPicker,
    preSelectedEssayIds = viewModel.freeWritingSelectedEssayIds,
    preSelectedProfileId = viewModel.freeWritingSelectedProfileId,
    maxHeight = dialogHeightDp.value,
    onDismiss = { dismissEssayPicker(viewModel) },
    onConfirm = { essayIds, essayTitles, profileId, isCustomStyleMode ->
      confirmEssayPick(viewModel, essayIds, essayTitles, profileId, isCustomStyleMode)
    },
  )

  // Here runEssayPickerAction and hideEssayPicker act on the quota flag: confirming hides the
  // dialog and then runs onClose, and dismissing only hides it.
  if (showQuotaExhaustedDialog.value) {
    QuotaExhaustedDialog(
      onConfirm = { runEssayPickerAction(showQuotaExhaustedDialog, onClose) },
      onDismiss = { hideEssayPicker(showQuotaExhaustedDialog) },
    )
  }
}

/**
 * Clears only the maximize flag, which switches to the AlertDialog layout; the free-writing dialog
 * itself stays open.
 */
private fun dismissMaximizedDialog(state: MutableState<Boolean>)
{
  state.value = false
}

/**
 * 自由写作弹窗的关闭请求：标题、内容、附加规则都为空时直接关闭，
 * 否则弹出放弃确认提示。
 */
private fun onFreeWritingDismissRequest(
    model: RecentGeneratedViewModel,
    showFreeWritingConfirmDismiss: MutableState<Boolean>,
) {
    // isBlank treats whitespace-only text as empty, so a title of three spaces with no other input
    // still closes without asking.
    if (model.freeWritingTitle.isBlank() &&
        model.freeWritingContent.isBlank() &&
        model.freeWritingExtraRule.isBlank()
    ) {
        model.dismissFreeWritingDialog()
    } else {
        showFreeWritingConfirmDismiss.value = true
    }
}

/**
 * 关闭对应弹窗：将显示状态置为 false。
 */
private fun closeFreeWritingDialog(
    show: MutableState<Boolean>,
) {
    show.value = false
}

/**
 * 自由写作弹窗外层 Surface：铺满可用区域，顶部两角 28dp 圆角，
 * 背景取主题的 dialogBg。
 */
@Composable
private fun FreeWritingDialogSurface(
    dialogWidth: Float,
    dialogHeight: Float,
    dialogOffset: Float,
    keyboardController: SoftwareKeyboardController?,
    isVisible: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    model: RecentGeneratedViewModel,
    isKeyboardOpen: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = LocalAppColors.current.dialogBg,
    ) {
        freeWritingDialogContent(
            dialogWidth,
            dialogHeight,
            dialogOffset,
            keyboardController,
            isVisible,
            isEditing,
            model,
            isKeyboardOpen,
            onConfirm,
            onCancel,
        )
    }
}

// Main column of the free-writing dialog: title row, indicator, hint bar and action buttons.
@Composable
internal fun freeWritingDialogContent(bottomInset: Float,
                                      footerOffset: Float,
                                      buttonScale: Float,
                                      controller: SoftwareKeyboardController?,
                                      titleTapCount: MutableState<Boolean>,
                                      showHint: MutableState<Boolean>,
                                      model: RecentGeneratedViewModel,
                                      isGenerating: MutableState<Boolean>,
                                      onDismiss: () -> Unit,
                                      onConfirm: () -> Unit) {
    // The bottom padding is the sum of the first two Float arguments, the IME and navigation-bar
    // insets; for example 300dp and 48dp give 348dp, added to the fixed 16dp vertical padding.
    Column(modifier = Modifier.fillMaxSize().padding(bottom = (bottomInset + footerOffset).dp)
            .padding(horizontal = 12.dp, vertical = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("生成文章", style = MaterialTheme.typography.titleMedium)
            val interactionSource = remember { MutableInteractionSource() }
            // Tap target without a ripple: it hides the keyboard and clears the maximize flag
            // received as titleTapCount, which moves the form back into the AlertDialog.
            Box(
                modifier = Modifier.size(28.dp).clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    hideKeyboardAndCollapse(controller, titleTapCount)
                },
                contentAlignment = Alignment.Center
            ) {
                val dotColor =
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                Canvas(modifier = Modifier.size(10.dp), onDraw = {
                    drawCornerAccent(dotColor)
                })
            }
        }
        // Leaves more room above the body while the floating voice hint is shown, animating
        // between 24dp and 8dp over 250ms.
        val spaceHeight by animateDpAsState(
            targetValue = (if (isExpanded(showHint)) 24.dp else 8.dp),
            animationSpec = tween(durationMillis = 250)
        )
        Spacer(modifier = Modifier.height(spaceHeight))
        // The weight takes the leftover column height, so the body scrolls inside it and the
        // button row stays at the bottom; the hint bar overlays the body's top-left corner.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // true selects the maximized field sizes in the body; the lambda opens the material
            // picker by telling the view model and then raising the picker flag received here as
            // isGenerating.
            FreeWritingDialogBody(
                model,
                true,
                { openMaterialPicker(model, isGenerating) })
            val isHintVisible = isExpanded(showHint)
            // Dismissing hides the hint for now and stores the dismissal in SettingsManager, so
            // later opens start with it hidden.
            FloatingHintBar(
                visible = isHintVisible,
                text = "搭配语音输入法，写作更高效",
                onDismiss = { dismissVoiceHint(showHint) },
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Gap and end padding grow with the width factor: at 1.2 the gap is 9.6dp and the end
        // padding 2.4dp, while at 1.0 they are 8dp and 0dp.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = (12.dp * (buttonScale - 1f))),
            horizontalArrangement = Arrangement.spacedBy((8.dp * buttonScale), Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel runs the discard check, and the generate button receives onDiscard from the
            // caller as the callback it hands to submitFreeWriting.
            FreeWritingDialogDismissButton(model, onDismiss)
            FreeWritingDialogConfirmButtons(model, onConfirm)
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Side length of the maximize tap target in the AlertDialog title.
 */
private val iconSize = 28.dp

/**
 * Hides the keyboard first, then sets the flag; in the title row that flag is the maximize state.
 */
private fun hideKeyboardAndExpand(
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    controller?.hide()
    setExpanded(mutState, true)
}

/**
 * Counterpart used by the maximized header: hides the keyboard, then clears the maximize flag.
 */
private fun hideKeyboardAndCollapse(
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    controller?.hide()
    setExpanded(mutState, false)
}

// Two L-shaped corners facing the centre of the canvas, forming a collapse icon.
private fun drawCollapseIcon(color: Color, scope: DrawScope) {
    with(scope) {
        // On the 10dp canvas one corner lands at (5.7, 4.3)dp with arms reaching x = 10.5 and y =
        // −0.5, and the mirrored corner at (4.3, 5.7)dp with arms reaching x = −0.5 and y = 10.5.
        val stroke = 1.8.dp.toPx()
        val arm = 4.8.dp.toPx()
        val far = 5.7.dp.toPx()
        val near = 4.3.dp.toPx()
        drawLine(color, Offset(far, near), Offset(far + arm, near), strokeWidth = stroke)
        drawLine(color, Offset(far, near), Offset(far, near - arm), strokeWidth = stroke)
        drawLine(color, Offset(near, far), Offset(near - arm, far), strokeWidth = stroke)
        drawLine(color, Offset(near, far), Offset(near, far + arm), strokeWidth = stroke)
    }
}

private fun updateHeightFromCoords(
    density: Density,
    mutState: MutableState<Float>,
    coords: LayoutCoordinates,
) {
    // Zero-height reports are skipped so the last non-zero height is kept. Example: 1650px at
    // density 3.0 stores 550f.
    if (coords.size.height > 0) {
        mutState.value = with(density) { coords.size.height.toDp() }.value
    }
}

@Composable
private fun FreeWritingTitleRow(
    viewModel: RecentGeneratedViewModel,
    controller: SoftwareKeyboardController?,
    mutState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "生成文章",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // Disabled while isFreeWritingGenerating is true; otherwise a tap hides the keyboard and
        // sets the maximize flag, moving the form into the full-screen Dialog.
        Box(
            modifier = Modifier
                .size(iconSize)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !viewModel.isFreeWritingGenerating,
                    onClick = { hideKeyboardAndExpand(controller, mutState) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            val hintColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCollapseIcon(hintColor, this)
            }
        }
    }

}

private fun openMaterialPicker(
    viewModel: RecentGeneratedViewModel,
    mutState: MutableState<Boolean>,
) {
    // The view model is told first, then the local flag makes MaterialPickerDialog visible.
    viewModel.openFreeWritingMaterialPicker()
    setBooleanFlag(mutState, true)
}

private fun dismissVoiceHint(
    mutState: MutableState<Boolean>,
) {
    // Hides the hint now and persists the dismissal, so the next open seeds voiceInputHintVisible
    // to false.
    setBooleanFlag(mutState, false)
    SettingsManager.voiceInputHintDismissed = true
}

// Draws L-shaped corner marks: one at the top-right edge and one inset at the bottom-left.
internal fun DrawScope.drawCornerAccent(color: Color) {
    // On a 10dp canvas the top-right mark has its corner at (10, 0) with arms to x = 5.2 and y =
    // 4.8, and the bottom-left mark has its corner at (3, 7) with arms to x = 7.8 and y = 2.2.
    val stroke = 1.5f.dp.toPx()
    val len = 4.8f.dp.toPx()
    val inset = 3.dp.toPx()
    val w = size.width
    val h = size.height

    drawLine(color, Offset(w, 0f), Offset(w - len, 0f), strokeWidth = stroke)
    drawLine(color, Offset(w, 0f), Offset(w, len), strokeWidth = stroke)

    drawLine(color, Offset(inset, h - inset), Offset(inset + len, h - inset), strokeWidth = stroke)
    drawLine(color, Offset(inset, h - inset), Offset(inset, h - inset - len), strokeWidth = stroke)
}

@Composable
internal fun VoiceInputHintOverlay(
    model: RecentGeneratedViewModel,
    materialPickerVisible: MutableState<Boolean>,
    voiceHintVisible: MutableState<Boolean>,
) {
    // The Box lets the hint bar overlay the body's top-left; false selects the standard-layout
    // field sizes.
    Box {
        FreeWritingDialogBody(
            model,
            false,
            {
                // Same steps as openMaterialPicker: the view model first, then the local picker
                // flag.
                model.openFreeWritingMaterialPicker()
                setBooleanFlag(materialPickerVisible, true)
            }
        )

        // 语音提示条
        FloatingHintBar(
            visible = getBooleanFlag(voiceHintVisible),
            text = "搭配语音输入法，写作更高效",
            onDismiss = {
                setBooleanFlag(voiceHintVisible, false)
                SettingsManager.voiceInputHintDismissed = true
            },
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}

/**
 * Thin wrappers, so the AlertDialog's button slots show the same buttons as the maximized layout's
 * button row.
 */
@Composable
internal fun FreeWritingDialogConfirmSlot(
    model: RecentGeneratedViewModel,
    onConfirm: () -> Unit,
) {
    FreeWritingDialogConfirmButtons(model, onConfirm)
}

@Composable
internal fun FreeWritingDialogDismissSlot(
    model: RecentGeneratedViewModel,
    onDismiss: () -> Unit,
) {
    FreeWritingDialogDismissButton(model, onDismiss)
}

/**
 * Used when the discard prompt is confirmed: it hides the prompt first, then dismisses the whole
 * free-writing dialog.
 */
internal fun closeFreeWritingDialog(
    model: RecentGeneratedViewModel,
    dialogVisible: MutableState<Boolean>,
) {
    setBooleanFlag(dialogVisible, false)
    model.dismissFreeWritingDialog()
}

/**
 * Hides only the discard prompt; the form stays open.
 */
internal fun hideFreeWritingDialog(dialogVisible: MutableState<Boolean>) {
    setBooleanFlag(dialogVisible, false)
}

internal fun hideMaterialPicker(materialPickerVisible: MutableState<Boolean>) {
    setBooleanFlag(materialPickerVisible, false)
}

/**
 * Reading and applying the picked materials is left to the view model; no local flag changes here.
 */
internal fun consumeMaterialPickerResult(model: RecentGeneratedViewModel) {
    model.consumeFreeWritingMaterialPickerResult()
}

internal fun dismissEssayPicker(model: RecentGeneratedViewModel) {
    model.dismissEssayPicker()
}

/**
 * The picker's isCustomStyleMode value arrives as noReference and is forwarded in the same
 * position.
 */
internal fun confirmEssayPick(
    model: RecentGeneratedViewModel,
    selectedIds: List<String>,
    selectedTitles: List<String>,
    selectedProfileId: String?,
    noReference: Boolean,
) {
    model.onEssayPickerConfirm(
        selectedIds,
        selectedTitles,
        selectedProfileId,
        noReference,
    )
}

/**
 * Hides first, then runs the action; in FreeWritingDialogs the flag belongs to the quota dialog
 * and the action is onClose.
 */
internal fun runEssayPickerAction(
    essayPickerVisible: MutableState<Boolean>,
    action: () -> Unit,
) {
    setBooleanFlag(essayPickerVisible, false)
    action()
}

internal fun hideEssayPicker(essayPickerVisible: MutableState<Boolean>) {
    setBooleanFlag(essayPickerVisible, false)
}

/**
 * Scrolling form shared by both layouts. freeWritingMaximized picks screen-relative field heights
 * and enables auto-scroll when materials are added, and onDismissRequest is passed down to open
 * the material picker.
 */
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
    // Seeded with the current value, so opening the form with the section already expanded does
    // not scroll.
    var prevExpanded by remember { mutableStateOf(model.freeWritingAdvancedExpanded) }
    LaunchedEffect(model.freeWritingAdvancedExpanded) {
        val expanded = model.freeWritingAdvancedExpanded
        // Only a change from collapsed to expanded scrolls, and the 350ms wait outlasts the 300ms
        // enter animation. If the section collapses during the wait, the effect restarts and the
        // pending scroll is cancelled.
        if (expanded && !prevExpanded) {
            // 等待 AnimatedVisibility 内容展开动画完成后再滚动
            delay(350)
            // advancedSectionY is the header row's offset inside the scrolled column, so scrolling
            // to it brings the header to the top as far as the scroll range allows.
            scrollState.animateScrollTo(advancedSectionY.toInt())
        }
        prevExpanded = expanded
    }

    // 参考素材区域 Y 坐标和滚动容器 Y 坐标（放大模式下用于计算滚动目标）
    var materialSectionRootY by remember { mutableFloatStateOf(0f) }
    var scrollContentRootY by remember { mutableFloatStateOf(0f) }
    // -1 marks the first run, which only records the count, so an already non-empty selection does
    // not trigger a scroll.
    var prevMaterialCount by remember { mutableStateOf(-1) }
    LaunchedEffect(model.freeWritingSelectedMaterialIds.size) {
        val count = model.freeWritingSelectedMaterialIds.size
        // Scrolls only in the maximized layout and only when the count grows, for example from 2
        // to 3; a shrink, or any change in the standard layout, just updates the record.
        if (freeWritingMaximized && count > 0 && prevMaterialCount >= 0 && count > prevMaterialCount) {
            delay(350)
            // 计算参考素材区域在滚动内容中的实际位置
            val relativeY = materialSectionRootY - scrollContentRootY
            val target = (scrollState.value + relativeY).toInt()
            // If the advanced column has never been laid out, its Y is still 0, so the target can
            // be negative; the clamp turns that into 0.
            scrollState.animateScrollTo(target.coerceAtLeast(0))
            prevMaterialCount = count
        } else if (count != prevMaterialCount) {
            prevMaterialCount = count
        }
    }

    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.toFloat()

    // onGloballyPositioned comes before verticalScroll, so scrollContentRootY is the viewport top
    // and does not move while scrolling; the standard layout gets a 432dp minimum width.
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
            // One Text holds label and value: the value is the custom-style text when noReference
            // is set or no titles are chosen, otherwise each title wrapped in 《》 and joined with
            // no separator, for example 《A》《B》.
            val styleText = buildAnnotatedString {
                withStyle(SpanStyle(color = labelColor, fontSize = labelSize)) {
                    append("文风参照: ")
                }
                withStyle(SpanStyle(color = valueColor, fontSize = labelSize)) {
                    if (model.freeWritingNoReference) {
                        append("无（自定义风格）")
                    } else {
                        val titles = model.freeWritingSelectedEssayTitles
                        if (titles.isEmpty()) {
                            append("无（自定义风格）")
                        } else {
                            append(titles.joinToString("") { "《$it》" })
                        }
                    }
                }
            }
            Text(
                text = styleText,
                modifier = Modifier.weight(1f)
            )
            // Opens the essay picker through the view model; disabled during generation.
            IconButton(
                onClick = { openEssayPicker(model) },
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
            onValueChange = { updateFreeWritingTitle(model, it) },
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
                // Maximized heights are fractions of the screen height in dp: at 800dp, coupled
                // gives 256, expanded 496 and default 360, while the standard layout uses fixed
                // 200, 363 and 260. Coupled is checked before expanded, so it wins when both are
                // set, and changes animate over 300ms.
                freeWritingMaximized && model.freeWritingKeyPointsCoupled -> screenHeight * 0.32f
                freeWritingMaximized && model.freeWritingKeyPointsExpanded -> screenHeight * 0.62f
                freeWritingMaximized -> screenHeight * 0.45f
                !freeWritingMaximized && model.freeWritingKeyPointsCoupled -> 200f
                !freeWritingMaximized && model.freeWritingKeyPointsExpanded -> 363f
                else -> 260f
            },
            animationSpec = tween(300)
        )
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
            onValueChange = { updateFreeWritingContent(model, it) },
            label = "文章要点（建议填写）",
            modifier = Modifier
                .fillMaxWidth()
                .height(fieldHeight.dp),
            enabled = !model.isFreeWritingGenerating,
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
            onLinesChanged = { setKeyPointsVisualLines(model, it) },
            overlayContent = { FreeWritingKeyPointsToggle(model) }
        )

        Spacer(modifier = Modifier.height(2.dp))

        // 高级选项可折叠区域
        Row(
            modifier = Modifier
                .onGloballyPositioned { advancedSectionY = it.positionInParent().y }
                .clickable(enabled = !model.isFreeWritingGenerating) {
                    // Hides the keyboard, then flips the advanced flag in the view model; the
                    // header ignores taps while generating, and its Y in the column is recorded
                    // for the scroll effect above.
                    keyboardController?.hide()
                    model.updateFreeWritingAdvancedExpanded(!model.freeWritingAdvancedExpanded)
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
            // This column's root Y is the target of the material-count scroll; the fresh float
            // state passed below only receives the material column's width.
            Column(Modifier.onGloballyPositioned { materialSectionRootY = it.positionInRoot().y }) {
                // The maximize flag becomes isWide and the screen height in dp becomes scale,
                // which the extra-rule field multiplies into its height.
                FreeWritingDialogBodyContent(
                    model,
                    freeWritingMaximized,
                    screenHeight,
                    remember { mutableFloatStateOf(0f) },
                    onDismissRequest
                )
            }
        }
    }
}

private fun getParentY(state: MutableFloatState): Float = state.floatValue

private fun getBooleanFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getRootY(state: MutableFloatState): Float = state.floatValue

private fun getStoredFloat(state: MutableFloatState): Float = state.floatValue

private fun getStoredInt(state: MutableState<Int>): Int = state.value

private fun setStoredInt(state: MutableState<Int>, i: Int) {
    state.value = i
}

// Records the vertical position of the laid-out node relative to the root.
fun ktTrackRootY(state: MutableFloatState, coords: LayoutCoordinates) {
    setDropdownTop(state, coords.positionInRoot().y)
}

/**
 * Wraps a title in 《》, as the style reference line does; for example Essay gives 《Essay》.
 */
fun formatEssayTitle(it: String): CharSequence = "《$it》"

fun openEssayPicker(model: RecentGeneratedViewModel) {
    model.openEssayPicker()
}

fun updateFreeWritingTitle(model: RecentGeneratedViewModel, it: String) {
    model.updateFreeWritingTitle(it)
}

@Composable
fun FreeWritingTitleCounter(model: RecentGeneratedViewModel) {
    // Shows the title length in UTF-16 units against 80; it only displays the count and does not
    // limit input.
    Text(text = "${model.freeWritingTitle.length}/80")
}

fun updateFreeWritingContent(model: RecentGeneratedViewModel, it: String) {
    model.updateFreeWritingContent(it)
}

@Composable
fun FreeWritingContentCounter(model: RecentGeneratedViewModel) {
    // Displays the content length against 1000; nothing here truncates the text.
    Text(text = "${model.freeWritingContent.length}/1000")
}

fun setKeyPointsVisualLines(model: RecentGeneratedViewModel, i: Int) {
    // Stores the line count reported through FullscreenableTextField's onLinesChanged in the view
    // model.
    model.freeWritingKeyPointsVisualLines = i
}

@Composable
private fun BoxScope.FreeWritingKeyPointsToggle(model: RecentGeneratedViewModel) {
    // Overlay sitting 22dp above the field's bottom-right corner. The whole row is one tap target
    // that flips the expanded size, inert while generating, and the padding after clickable widens
    // the touch area by 4dp above and 2dp below.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 0.dp, bottom = 22.dp)
            .clickable(enabled = !model.isFreeWritingGenerating) { model.toggleFreeWritingKeyPointsExpanded() }
            .padding(top = 4.dp, end = 0.dp, bottom = 2.dp),
    ) {
        // When coupled, an extra arrow appears before the main one; both sit in the same tap
        // target, so tapping either toggles expanded.
        if (model.freeWritingKeyPointsCoupled) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "恢复到默认大小",
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                modifier = Modifier.size(18.dp),
            )
        }
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = if (model.freeWritingKeyPointsExpanded) "收起文章要点" else "展开文章要点",
            modifier = Modifier.size(18.dp).graphicsLayer {
                // The 180-degree rotation turns the drop arrow upward while expanded.
                rotationZ = if (model.freeWritingKeyPointsExpanded) 180f else 0f
            },
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
        )
    }
}

// Records the vertical position of the laid-out node relative to its parent.
fun ktTrackParentY(state: MutableFloatState, coords: LayoutCoordinates) {
    setDropdownBottom(state, coords.positionInParent().y)
}

fun hideKeyboardAndToggleAdvanced(controller: SoftwareKeyboardController?, model: RecentGeneratedViewModel) {
    // The elvis only gives the null case a value: with no controller nothing is hidden, and the
    // flag still flips.
    controller?.hide() ?: Unit
    model.updateFreeWritingAdvancedExpanded(!model.freeWritingAdvancedExpanded)
}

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
    // The AnimatedVisibilityScope receiver comes from the advanced section's AnimatedVisibility in
    // the caller; isWide is the maximize flag and scale is the screen height in dp.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each section writes its change straight to the view model and is disabled during
        // generation.
        StyleTendencySection(
            styleTendency = model.freeWritingStyleTendency,
            onStyleTendencyChange = { model.updateFreeWritingStyleTendency(it) },
            enabled = !model.isFreeWritingGenerating
        )

        Spacer(modifier = Modifier.height(0.dp))

        // The higher scopes are locked only when TokenManager.userType is 0.
        ContentScopeSection(
            selectedScope = model.freeWritingContentScope,
            onScopeChange = { model.updateFreeWritingContentScope(it) },
            enabled = !model.isFreeWritingGenerating,
            isHighScopeLocked = TokenManager.userType == 0
        )

        Spacer(modifier = Modifier.height(1.dp))

        // Each layout pass writes this column's width in px to inputFieldWidth.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { inputFieldWidth.floatValue = it.size.width.toFloat() }
        ) {
            // count is the number of selected material ids, and onOpenMaterialPicker is the
            // caller's callback that raises MaterialPickerDialog.
            MaterialUsageSection(
                materials = model.freeWritingMaterials,
                count = model.freeWritingSelectedMaterialIds.size,
                expanded = model.freeWritingMaterialDropdownExpanded,
                onMaterialDropdownExpandedChange = { updateDropdownExpanded(model, it) },
                usageMode = model.freeWritingMaterialUsageMode,
                onUsageModeChange = { updateUsageMode(model, it) },
                onOpenMaterialPicker = onShowAllMaterialsClick,
                enabled = !model.isFreeWritingGenerating
            )
        }

        Spacer(modifier = Modifier.height(2.dp))

        // This toggle lives here, but the expand icon overlaid on the field flips it.
        // It goes back to false whenever this body leaves composition.
        val extraRuleExpandedState = remember { mutableStateOf(false) }
        val extraRuleExpanded by extraRuleExpandedState
        // Field height and line count depend on the layout width and the expanded toggle
        val prStartHeight = when {
            isWide && extraRuleExpanded -> (0.30f * scale).dp
            isWide -> (0.18f * scale).dp
            extraRuleExpanded -> 170.dp
            else -> 90.dp
        }
        val prEndHeight = when {
            isWide && extraRuleExpanded -> 14
            !isWide && !extraRuleExpanded -> 3
            else -> 8
        }

        // The overlay icon flips the remembered toggle, which changes prStartHeight on the next
        // composition; unlike the key-points field, this height change is not animated.
        FullscreenableTextField(
            value = model.freeWritingExtraRule,
            onValueChange = { updateExtraRule(model, it) },
            label = "生成要求",
            enabled = !model.isFreeWritingGenerating,
            maxLines = 1000,
            supportingText = { ExtraRuleCounter(model) },
            modifier = Modifier
                .fillMaxWidth()
                .height(prStartHeight),
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = dialogTextFieldColors(),
            overlayContent = { ExpandIcon(model, extraRuleExpandedState) }
        )
    }
}

/** 将控件在根布局中的顶部 Y 坐标（px）写入状态 */

private fun LayoutCoordinates.trackDropdownPosition(
    state: MutableFloatState
) {
    setDropdownOffsetY(state, positionInRoot().y)
}

private fun updateDropdownExpanded(
    viewModel: RecentGeneratedViewModel,
    expanded: Boolean
) {
    viewModel.updateFreeWritingMaterialDropdownExpanded(expanded)
}

private fun updateUsageMode(
    viewModel: RecentGeneratedViewModel,
    mode: Int
) {
    viewModel.updateFreeWritingMaterialUsageMode(mode)
}

/**
 * Plain Boolean state accessors shared by the maximize flag, the voice hint flag and the
 * extra-rule toggle.
 */
private fun isExpanded(state: MutableState<Boolean>) = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun updateExtraRule(
    viewModel: RecentGeneratedViewModel,
    value: String
) {
    viewModel.updateFreeWritingExtraRule(value)
}

@Composable
private fun ExtraRuleCounter(viewModel: RecentGeneratedViewModel) {
    // Displays the length against 1000 only; updateExtraRule forwards text without cutting it.
    Text("${viewModel.freeWritingExtraRule.length}/1000")
}

@Composable
private fun androidx.compose.foundation.layout.BoxScope.ExpandIcon(
    viewModel: RecentGeneratedViewModel,
    isDropdownExpanded: MutableState<Boolean>
) {
    // Padding before clickable lifts the icon 22dp off the field bottom outside the tap area;
    // padding after it is inside, so the tap area is the 18dp icon plus 4dp above and 2dp below.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = "${if (isExpanded(isDropdownExpanded)) "收起" else "展开"}",
        modifier = Modifier
            .align(Alignment.BottomEnd).padding(0.dp, 0.dp, 0.dp, 22.dp)
            .clickable(enabled = !viewModel.isFreeWritingGenerating) { setExpanded(isDropdownExpanded, !isExpanded(isDropdownExpanded)) }
            .padding(0.dp, 4.dp, 0.dp, 2.dp)
            .size(18.dp)
            .graphicsLayer {
                rotationZ = if (isExpanded(isDropdownExpanded)) 180f else 0f
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    )
}

/** 确认按钮行：智能生成 */

@Composable
private fun FreeWritingDialogConfirmButtons(
    viewModel: RecentGeneratedViewModel,
    onDismiss: () -> Unit
) {
    // Hands onDismiss to submitFreeWriting and is disabled while generating; during generation a
    // 16dp spinner precedes the label inside the disabled button.
    TextButton(
        onClick = { viewModel.submitFreeWriting(onDismiss) },
        enabled = !viewModel.isFreeWritingGenerating,
        contentPadding = PaddingValues(12.dp,3.dp)
    ) {
        if (viewModel.isFreeWritingGenerating) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("智能生成")
    }
}

/** 取消按钮 */

@Composable
private fun FreeWritingDialogDismissButton(
    viewModel: RecentGeneratedViewModel,
    onDismiss: () -> Unit
) {
    // Disabled while generating, so this button cannot start the discard check during a request.
    TextButton(onClick = onDismiss,
        enabled = !viewModel.isFreeWritingGenerating,
        contentPadding = PaddingValues(12.dp,3.dp)
    ) { Text("取消") }
}

private fun dropdownDp(offsetY: androidx.compose.runtime.State<Dp>) = offsetY.value

private fun setDropdownTop(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun setDropdownBottom(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun setDropdownOffsetY(value: MutableFloatState, v: Float) {
    value.floatValue = v
}

private fun currentFloat(offsetY: androidx.compose.runtime.State<Float>) = offsetY.value
