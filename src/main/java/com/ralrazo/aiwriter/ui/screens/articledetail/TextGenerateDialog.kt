package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.ui.components.DiscardChangesConfirmDialog
import com.ralrazo.aiwriter.util.SettingsManager
import kotlin.math.min

private const val NEW_TEXT_PLACEHOLDER = "＋新文本 "

@Composable
fun TextGenerateDialog(viewModel: ArticleDetailViewModel) {
    // Nothing below is composed while hidden, so each opening starts again from the view model's
    // stored rule and style.
    if (!viewModel.showTextGenerateDialog) return

    val isExpanded = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val extraRuleText = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(viewModel.textGenerateExtraRule)
    }
    // Rule text as it was on opening; the close handler compares against it to decide whether to
    // ask before discarding.
    val initialExtraRuleText = remember(viewModel.showTextGenerateDialog) {
        viewModel.textGenerateExtraRule
    }
    val showDiscardConfirm = remember { mutableStateOf(false) }
    val selectedTab = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(viewModel.textGenerateStyleTendency)
    }
    val extraRuleFocused = remember(viewModel.showTextGenerateDialog) {
        mutableStateOf(false)
    }
    val hintVisible = remember { mutableStateOf(!SettingsManager.textGenerateHintDismissed) }
    val modeTitle = if (viewModel.textGenerateMode == "insert") "生成新文本" else "重新生成文本"
    val density = LocalDensity.current
    val view = LocalView.current
    // Both horizontal paddings apply on each side, hence the doubling. With 16dp and 8dp at
    // density 2 that is (32 + 16) × 2 = 96px, so a 1080px view leaves 984px.
    val paddingPx = density.run {
        (DETAIL_CONTENT_HORIZONTAL_PADDING.roundToPx() + PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx()) * 2
    }
    val editorWidth = view.width.toFloat() - paddingPx
    // Closing with an edited rule asks for confirmation before discarding it.
    val onConfirm = remember(extraRuleText, initialExtraRuleText, viewModel) {
        {
            if (extraRuleText.value != initialExtraRuleText) {
                showDiscardConfirm.value = true
            } else {
                viewModel.dismissTextGenerateDialog()
            }
        }
    }
    // Extra space while the hint is shown, shrinking over 250ms once it is hidden.
    val hintPadding = animateDpAsState(
        targetValue = if (hintVisible.value) 24.dp else 8.dp,
        animationSpec = tween(250)
    )
    if (isExpanded.value) {
        val density = LocalDensity.current
        val imeBottom = with(density) { WindowInsets.ime.getBottom(this).toDp() }
        val navBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        // Below 600dp the expanded dialog is scaled by a fixed 1.2. Wider screens scale by full
        // width less 24dp over the compact dialog width (screen less 40dp, capped at 560dp), never
        // below 1. At 800dp that is 776 / 560 ≈ 1.39.
        val scale = if (screenWidthDp < 600f) 1.2f else {
            val horizontalPadding = 16f + 8f
            ((screenWidthDp - horizontalPadding) / min(screenWidthDp - 20f * 2f, 560f)).coerceAtLeast(1f)
        }
        // Dismissing the expanded dialog only returns to the compact one and keeps the edits.
        val onDismissExpanded = remember { { isExpanded.value = false } }
        Dialog(
            onDismissRequest = onDismissExpanded,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            ),
            content = {
                TextGenerateDialogContent(
                    imeBottom,
                    navBarBottom,
                    scale,
                    modeTitle,
                    keyboardController,
                    isExpanded,
                    hintPadding,
                    viewModel,
                    editorWidth,
                    extraRuleText,
                    selectedTab,
                    extraRuleFocused,
                    hintVisible,
                    onConfirm
                )
            }
        )
    } else AlertDialog(
        modifier = Modifier.heightIn(min = 300.dp),
        onDismissRequest = remember(viewModel, onConfirm) {
            { dismissAlertRequest(viewModel, onConfirm) }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            TextGenerateAlertTitle(modeTitle, viewModel, keyboardController, isExpanded)
        },
        text = {
            TextGenerateAlertText(
                viewModel,
                editorWidth,
                extraRuleText,
                selectedTab,
                extraRuleFocused,
                hintVisible
            )
        },
        confirmButton = {
            TextGenerateAlertConfirm(viewModel, extraRuleText, selectedTab)
        },
        dismissButton = {
            TextGenerateAlertDismiss(viewModel, onConfirm)
        }
    )

    // The discard prompt sits outside the if/else so it can appear from either mode.
    val isDiscardConfirm = showDiscardConfirm.value
    val confirmDiscard = remember(viewModel) {
        { confirmDiscardTextGenerate(viewModel, showDiscardConfirm) }
    }
    val dismissConfirm = remember { { dismissDiscardConfirm(showDiscardConfirm) } }
    DiscardChangesConfirmDialog(
        show = isDiscardConfirm,
        onConfirm = confirmDiscard,
        onDismiss = dismissConfirm
    )
}
