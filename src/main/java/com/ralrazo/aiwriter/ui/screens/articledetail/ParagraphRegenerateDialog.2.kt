/*
 * Hosts the paragraph regenerate dialog. The content composable wraps the body in a themed,
 * full-size surface and passes every parameter through unchanged, so the caller owns all dialog
 * state: the edited text, the busy flag and the confirm and cancel flags. The confirm handler
 * compares the edited text with the original to decide whether to close through the view model or
 * open a confirmation step first.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.localAppColors

// Reads and sets a Boolean dialog state.
private var MutableState<Boolean>.v: Boolean
    get() = value
    set(x) {
        // Writing straight to value makes Compose readers of this state recompose.
        value = x
    }

/**
 * Full-size dialog surface with rounded top corners that hosts the paragraph regenerate body.
 */
@Composable
internal fun ParagraphRegenerateDialogContent(
    topPadding: Float,
    bottomPadding: Float,
    isLoading: Boolean,
    fieldSpacing: Float,
    originalText: String,
    keyboardController: SoftwareKeyboardController?,
    textState: MutableState<String>,
    confirmOpen: MutableState<Boolean>,
    viewModel: ArticleDetailViewModel,
    buttonSpacing: Float,
    cancelOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    draftText: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // The colour comes from localAppColors.current, so the surface follows the app theme.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = localAppColors.current.dialogBg,
    ) {
            // Arguments are passed by position, and several share a type (Float,
            // MutableState<Boolean>), so a swapped order would still compile.
            ParagraphRegenerateDialogBody(
                topPadding,
                bottomPadding,
                isLoading,
                fieldSpacing,
                originalText,
                keyboardController,
                textState,
                confirmOpen,
                viewModel,
                buttonSpacing,
                cancelOpen,
                busy,
                draftText,
                onDismiss,
            )
        }
}

// Dismisses the dialog, or asks for confirmation first when the text was edited.
private fun onConfirmClick(
    originalText: String,
    viewModel: ArticleDetailViewModel,
    textState: MutableState<String>,
    confirmOpen: MutableState<Boolean>,
) {
    // The check is exact string equality, so even a whitespace edit counts as unsaved.
    val unsaved = currentText(textState) != originalText
    // For example, original "Hello" edited to "Hello!" sets the confirm flag and leaves the dialog
    // open, while unchanged text dismisses it at once.
    if (unsaved) setConfirmFlag(confirmOpen, true) else viewModel.dismissParagraphRegenerateDialog()
}

private fun onCancelFlag(flag: MutableState<Boolean>) {
    // Only the given flag is cleared.
    setOpenFlag(flag, false)
}
