package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

private fun emptyClick() { }

/**
 * Reading value during composition makes the caller recompose when the flag changes.
 */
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
    // isBlank treats whitespace-only text as empty, so a title of "  " with no content and no
    // extra rule still closes without raising the flag. Any one non-blank field is enough to raise
    // it.
    if (
        model.generateTitle.isBlank() &&
        model.generateContent.isBlank() &&
        model.generateExtraRule.isBlank()
    ) {
        model.dismissGenerateDialog()
    } else {
        setFlag20(confirmOpen, true)
    }
}

/**
 * Only clears the flag; the model's title, content and extra rule are left as they are.
 */
private fun onGenerateDismiss(isOpen: MutableState<Boolean>) {
    setFlag14(isOpen, false)
}

@Composable
private fun GenerateArticleDialogSurface(
    sizeA: Float,
    sizeB: Float,
    sizeC: Float,
    controller: SoftwareKeyboardController?,
    isOpen: MutableState<Boolean>,
    progress: MutableState<Float>,
    model: SampleEssayViewModel,
    isBusy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val dim: Color = LocalAppColors.current.dialogBg
    // Every argument is passed to the body unchanged; this wrapper adds only the surface and its
    // background colour.
    val block: @Composable (() -> Unit) =
        {
            GenerateArticleDialogBody(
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
    // Only the top two corners are rounded (28dp); the bottom corners stay square while the
    // surface fills the whole available size.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape =
            RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = dim,
        content = block ,
    )
}
