package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

// Full-size dialog surface with rounded top corners; its content is built by
// textGenerateDialogContent.
@Composable
private fun textGenerateDialogSurface(
    edgePadding: Float,
    spacing: Float,
    offset: Float,
    text: String,
    keyboardController: SoftwareKeyboardController?,
    promptState: MutableState<Any?>,
    resultState: State<Any?>,
    viewModel: ArticleDetailViewModel,
    elevation: Float,
    loadingState: MutableState<Any?>,
    errorState: MutableState<Any?>,
    isVisibleState: MutableState<Any?>,
    selectedState: MutableState<Any?>,
    onClose: () -> Unit
) {
    val modifier = Modifier.fillMaxSize()
    // Only the top corners are rounded; the bottom corners stay square.
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // Read during composition, so the background follows the nearest provided app colors and
    // recomposes when that provider's value changes.
    val colors = LocalAppColors.current
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.dialogBg
    ) {
        // Every parameter is passed through unchanged; the surface itself reads none of them, so
        // any new dialog input must be added both here and in textGenerateDialogContent.
        textGenerateDialogContent(
            edgePadding = edgePadding,
            spacing = spacing,
            offset = offset,
            text = text,
            keyboardController = keyboardController,
            promptState = promptState,
            resultState = resultState,
            viewModel = viewModel,
            elevation = elevation,
            loadingState = loadingState,
            errorState = errorState,
            isVisibleState = isVisibleState,
            selectedState = selectedState,
            onClose = onClose
        )
    }
}
