/*
 * Provides a ParagraphHistoryDialog that switches between a compact AlertDialog and a full-screen
 * Dialog through a local flag, with its texts taken from Android string resources. It first
 * derives a text-area width from the view width minus the content and paragraph paddings on both
 * sides, and both modes receive that width. The full-screen branch also computes a scale from the
 * screen width in dp. After either mode, a confirmation dialog is composed for one of two kinds of
 * pending restore held by the view model.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import kotlin.ranges.coerceAtLeast

private const val HISTORY_MAX_LINES = 15
private val HistoryContentPadding = 8.dp
private val HistorySwipeThreshold = 48.dp

// True unless the version is the original, one with additional content or a mistake
internal fun ParagraphVersion.isAiVersion(): Boolean =
    playbackTag != "original" && playbackTag != "with additional content" && playbackTag != "mistake"

@Composable
fun ParagraphHistoryDialog(viewModel: ArticleDetailViewModel) {
    if (!viewModel.showParagraphHistoryDialog) return

    // Created after the early return, so hiding the dialog drops the flag and each reopening
    // starts compact.
    val isFullScreen = remember { mutableStateOf(false) }
    val versions = viewModel.paragraphHistoryVersions
    val index = viewModel.paragraphHistoryIndex
    val version = viewModel.paragraphHistoryCurrentVersion
    val density = LocalDensity.current
    // Example: a 1080 px view with paddings totalling 40 px per side leaves 1080 − 80 = 1000 px;
    // the width comes from the host view, not from the dialog.
    val screenWidthPx = LocalView.current.width.toFloat()
    val padPx = density.roundToPx(DETAIL_CONTENT_HORIZONTAL_PADDING) +
        density.roundToPx(PARAGRAPH_TEXT_HORIZONTAL_PADDING)
    val textAreaWidthPx = screenWidthPx - (padPx * 2)

    if (isFullScreen.value) {
        val imeDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        val navBarDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
        val dialogMaxW = 560f
        // Screens narrower than 600 dp use a fixed 1.2. Wider screens divide the width less 24 dp
        // by the smaller of the width less 40 dp and 560 dp, never going below 1. Example: 800 dp
        // gives 776 / 560 ≈ 1.386.
        val scale = when {
            screenWidthDp < 600f -> 1.2f
            else -> ((screenWidthDp - 24f) / minOf(screenWidthDp - 40f, dialogMaxW)).coerceAtLeast(1f)
        }
        // Back leaves full-screen only, and outside taps are ignored.
        Dialog(
            onDismissRequest = { isFullScreen.value = false },
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = LocalAppColors.current.dialogBg
            ) {
                historyDialogSurfaceContent(imeDp, navBarDp, scale, isFullScreen, viewModel, versions, index, version, textAreaWidthPx)
            }
        }
    } else {
        // Outside taps, back and the confirm button all dismiss through
        // onParagraphHistoryDismissed.
        AlertDialog(
            onDismissRequest = { viewModel.onParagraphHistoryDismissed() },
            confirmButton = { historyDialogConfirmButton(viewModel) },
            title = { historyDialogTitle(isFullScreen) },
            text = { historyDialogText(viewModel, versions, index, version, textAreaWidthPx) }
        )
    }
    RestoreVersionConfirmDialog(viewModel)
}

@Composable
private fun historyDialogConfirmButton(model: ArticleDetailViewModel) {
    TextButton(onClick = { model.onParagraphHistoryDismissed() }) { Text(stringResource(R.string.dismiss)) }
}

@Composable
private fun historyDialogTitle(isFullScreen: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.paragraph_history),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f)
        )
        // Sets the flag read by ParagraphHistoryDialog, which switches to full-screen on the next
        // recomposition.
        IconButton(onClick = { isFullScreen.value = true }) {
            Icon(
                Icons.Default.OpenInFull,
                contentDescription = stringResource(R.string.full_screen),
                modifier = iconSmall()
            )
        }
    }
}

@Composable
private fun RestoreVersionConfirmDialog(model: ArticleDetailViewModel) {
    // A pending file restore takes priority; the in-place restore prompt appears only when none is
    // pending. In both prompts, dismissing works the same as pressing no.
    val pending = model.pendingRestoreVideoFile
    if (pending != null) {
        AlertDialog(
            onDismissRequest = model::cancelRestore,
            confirmButton = { TextButton(onClick = model::confirmRestore) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = model::cancelRestore) { Text(stringResource(R.string.no)) } },
            title = {
                Text(
                    stringResource(R.string.restore_version_confirm, pending.version),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        )
    } else if (model.inPlaceRestoreOfRegenResultTag != null) {
        AlertDialog(
            onDismissRequest = model::cancelInPlaceRestore,
            confirmButton = { TextButton(onClick = model::confirmInPlaceRestore) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = model::cancelInPlaceRestore) { Text(stringResource(R.string.no)) } },
            title = {
                Text(
                    stringResource(R.string.action_restore_alternative_version),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        )
    }
}
