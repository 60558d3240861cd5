package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.model.ParagraphVersion
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle

// Padding around the version text inside the history box.
private val HistoryContentPadding = 8.dp

@Composable
internal fun BoxWithConstraintsScope.ParagraphHistoryBoxContent(
    lockedLineWidth: Float,
    versions: List<ParagraphVersion>,
    currentDisplayedVersion: ParagraphVersion,
    isExpanded: Boolean,
    viewModel: ArticleDetailViewModel,
    haptic: HapticFeedback,
    menuOffsetState: MutableState<Offset>,
    menuExpanded: MutableState<Boolean>,
    isReadOnly: Boolean,
    clipboard: ClipboardManager,
    context: Context,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Width left for the text once the box padding and the editor's text padding are taken off.
    val contentHorizontalPadding = HistoryContentPadding * 2 + PARAGRAPH_TEXT_HORIZONTAL_PADDING * 2
    // At least 1 px, so the scale and the measuring constraints always get a positive width, even
    // when padding exceeds the box.
    val lineWidthPx = (constraints.maxWidth - with(density) { contentHorizontalPadding.roundToPx() }).coerceAtLeast(1)
    // Scale the text so lines locked at lockedLineWidth fit the available width, keeping a small margin.
    val availableWidth = lineWidthPx.toFloat()
    // Fit the locked width into the available width, less a margin of 0.5% plus one pixel. For
    // example, 400 px available gives 397 px, and lockedLineWidth 500 gives a scale of 0.794. The
    // result is never below 0.1, and it is 1 when lockedLineWidth is zero or negative, which
    // avoids dividing by zero.
    val scaleToFit = ((availableWidth - (0.005f * availableWidth + 1f)) / lockedLineWidth)
        .takeIf { lockedLineWidth > 0f }
        ?.coerceAtLeast(0.1f)
        ?: 1f
    val baseStyle = LocalDetailBodyTextStyle.current
    val scaledTextStyle = baseStyle.copy(
        fontSize = baseStyle.fontSize * scaleToFit,
        lineHeight = baseStyle.lineHeight * scaleToFit,
        letterSpacing = baseStyle.letterSpacing * scaleToFit,
    )

    // Every version is locked up front so switching versions never re-wraps the text.
    val lockedVersions = remember(versions, baseStyle, lockedLineWidth, textMeasurer) {
        // Breaks are locked with the unscaled base style at lockedLineWidth, so the scaled text
        // keeps the same lines at any screen width.
        versions.map { it to lockLineBreaks(textMeasurer, AnnotatedString(it.content), baseStyle, lockedLineWidth) }
    }
    // Fallback lock when the displayed version is not in the list.
    val lockedVersion = lockedVersions.find { it.first === currentDisplayedVersion }?.second
        ?: lockLineBreaks(textMeasurer, AnnotatedString(currentDisplayedVersion.content), baseStyle, lockedLineWidth)

    // The box is as tall as the tallest version, so switching versions keeps the layout steady.
    val collapsedTextLines = 15
    // When collapsed, only the box height is capped at 15 lines. The Text sets no maxLines, so
    // longer versions scroll inside the Column.
    val maxLines = if (isExpanded) Int.MAX_VALUE else collapsedTextLines
    // Measured with the scaled style, because that is what is drawn. An empty versions list gives
    // 0, leaving a box of padding only.
    val maxContentBoxHeight = remember(lockedVersions, lineWidthPx, scaledTextStyle, maxLines, textMeasurer) {
        lockedVersions.maxOfOrNull { (_, lv) ->
            textMeasurer.measure(
                text = lv.text,
                style = scaledTextStyle,
                maxLines = maxLines,
                constraints = Constraints(maxWidth = lineWidthPx),
            ).size.height
        } ?: 0
    }
    // Padding is added twice because the Column pads both top and bottom.
    val maxContentBoxHeightDp = with(density) { maxContentBoxHeight.toDp() } + 2 * HistoryContentPadding

    val contentText = currentDisplayedVersion.content
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxContentBoxHeightDp)
            .historySwipeGesture(viewModel)
            .pointerInput(contentText) {
                // Keyed on the displayed content, so the gesture handler restarts whenever another
                // version is shown.
                historySwipeBlock(haptic, menuOffsetState, menuExpanded)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(HistoryContentPadding),
        ) {
            Text(
                text = lockedVersion.text,
                modifier = Modifier.fillMaxWidth().padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
                lineHeight = scaledTextStyle.lineHeight,
                style = scaledTextStyle,
            )
        }
        // Zero-size anchor placed at the requested menu position; the context menu opens from it.
        Box(modifier = Modifier.offset { menuOffsetFor(menuOffsetState, this) }.size(0.dp)) {
            val expanded = isMenuExpanded(menuExpanded)
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { dismissMenu(menuExpanded) },
                containerColor = LocalAppColors.current.menuBg,
                // No tonal elevation, so the menu surface keeps exactly the menuBg color.
                tonalElevation = 0.dp,
            ) {
                historyMenuContent(isReadOnly, viewModel, currentDisplayedVersion, clipboard, context, menuExpanded)
            }
        }
    }
}
