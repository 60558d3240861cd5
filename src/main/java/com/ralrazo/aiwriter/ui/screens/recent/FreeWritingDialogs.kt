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

// Shows the free-writing dialog, either maximized or as a standard alert dialog,
// together with the discard confirmation, material, essay and quota dialogs.
@Composable
fun FreeWritingDialogs(
  viewModel: RecentGeneratedViewModel,
  onClose: () -> Unit = {},
  onDiscard: () -> Unit = {},
) {
  val context = LocalContext.current
  val showMaterialPicker = remember { mutableStateOf(false) }
  val showQuotaExhaustedDialog = remember { mutableStateOf(false) }
  // Kept outside the visibility branch because the pickers below read it. A value of 0 means no
  // measured height is available.
  val dialogHeightDp = remember { mutableStateOf(0f) }
  val density = LocalDensity.current

  val freeWritingError = viewModel.freeWritingError
  LaunchedEffect(freeWritingError) {
    viewModel.freeWritingError?.let { error ->
      if (isQuotaExhaustedMessage(error)) {
        showQuotaExhaustedDialog.value = true
      } else {
        ToastHelper.show(context, error)
      }
      // Clearing the error resets the effect key, so a later identical message triggers the toast
      // or quota dialog again.
      viewModel.clearFreeWritingError()
    }
  }

  if (viewModel.showFreeWritingDialog) {
    // These states are remembered inside the visibility branch, so every reopening starts again
    // from the saved settings and with no discard prompt.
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

    val onDiscardClick: () -> Unit = { onDiscardRequested(viewModel, isDiscardDialogShown) }

    if (isMaximized.value) {
      val imeBottomDp = with(density) { WindowInsets.ime.getBottom(this).toDp() }
      val navigationBottomDp = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
      val configuration = LocalConfiguration.current
      val screenWidthDp = configuration.screenWidthDp.toFloat()
      val cardOuterPaddingDp = 12f
      val dialogHorizontalPaddingDp = 40f
      val dialogContentMaxWidthDp = 560f
      // Narrow screens use a fixed factor of 1.2. Wider ones scale by full width less the card
      // padding over the usual content width. For example, at 800dp this is (800 - 24) / min(760,
      // 560) = 776 / 560 ≈ 1.39. The factor never goes below 1.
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

      // Outside taps never dismiss this dialog, and the platform width limit is off so the content
      // can use the computed width factor.
      Dialog(
        onDismissRequest = { dismissMaximizedDialog(isMaximized) },
        properties = DialogProperties(
          dismissOnClickOutside = false,
          usePlatformDefaultWidth = false,
        ),
      ) {
        MaximizedDialogContent(
          imeBottomDp = imeBottomDp,
          navigationBottomDp = navigationBottomDp,
          dialogWidthFactor = dialogWidthFactor,
          controller = keyboardController,
          isMaximized = isMaximized,
          voiceInputHintVisible = voiceInputHintVisible,
          model = viewModel,
          showMaterialPicker = showMaterialPicker,
          onDiscardClick = onDiscardClick,
          onDiscard = onDiscard,
        )
      }
    } else {
      // Dismissing goes through the discard check, like the dismiss button.
      AlertDialog(
        onDismissRequest = onDiscardClick,
        title = { TitleContent(viewModel, keyboardController, isMaximized) },
        text = { TextContent(viewModel, showMaterialPicker, voiceInputHintVisible) },
        confirmButton = { ConfirmButtonContent(viewModel, onDiscard) },
        dismissButton = { DismissButtonContent(viewModel, onDiscardClick) },
        properties = DialogProperties(
          dismissOnClickOutside = false,
        ),
        modifier = Modifier
          .heightIn(min = 550.dp)
          .onGloballyPositioned { coordinates ->
            updateDialogHeight(density, dialogHeightDp, coordinates)
          },
      )
    }

    DiscardChangesConfirmDialog(
      show = isDiscardDialogShown.value,
      onDismissRequest = { dismissDiscardDialog(viewModel, isDiscardDialogShown) },
      onConfirm = { hideDiscardDialog(isDiscardDialogShown) },
    )
  }

  // The pickers sit outside the free-writing branch and depend only on their own visibility flags.
  MaterialPickerDialog(
    visible = showMaterialPicker.value,
    title = viewModel.freeWritingProfileId.toString(),
    dialogHeightDp = dialogHeightDp.value,
    onDismiss = { dismissMaterialPicker(showMaterialPicker) },
    onConfirm = { confirmMaterialPicker(viewModel) },
  )

  EssayPickerDialog(
    visible = viewModel.showEssayPicker,
    selectedIds = viewModel.freeWritingSelectedEssayIds,
    selectedProfileIds = viewModel.freeWritingSelectedProfileId,
    dialogHeightDp = dialogHeightDp.value,
    onDismiss = { dismissEssayPicker(viewModel) },
    onConfirm = { essayIds, profileIds, profileId, includeAllCorrect ->
      confirmEssayPicker(viewModel, essayIds, profileIds, profileId, includeAllCorrect)
    },
  )

  if (showQuotaExhaustedDialog.value) {
    QuotaExhaustedDialog(
      onDismissRequest = { dismissQuotaDialogWithClose(onClose, showQuotaExhaustedDialog) },
      onDismiss = { hideQuotaDialog(showQuotaExhaustedDialog) },
    )
  }
}

/**
 * Closes at once when nothing has matched. Otherwise it raises the discard confirmation instead of
 * closing.
 */
private fun onDiscardRequested(model: RecentGeneratedViewModel, state: MutableState<Boolean>)
{
  if (model.freeWritingMatchedPatterns.isEmpty()) model.closeFreeWritingDialog()
  else state.value = true
}

/**
 * Dismissing the maximized dialog only leaves maximized mode, so the same session reappears as the
 * standard alert dialog instead of closing.
 */
private fun dismissMaximizedDialog(state: MutableState<Boolean>)
{
  state.value = false
}
