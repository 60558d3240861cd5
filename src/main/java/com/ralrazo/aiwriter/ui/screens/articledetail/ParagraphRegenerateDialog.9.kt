/*
 * Renders a fixed-height, scrollable preview of the article's paragraphs, with an optional
 * insert-slot placeholder and a highlighted selected paragraph. Each paragraph's line breaks are
 * fixed at the main text's wrap width. The whole text style is then shrunk so those same lines fit
 * the narrower box. The selected item's pixel height is computed with the style and padding used
 * to draw it, and is reported through the callback only when it changes; scrolling comes from the
 * caller's LazyListState.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.LocalDetailBodyTextStyle

/** Padding inside the scrollable paragraph context box. */
val CONTEXT_BOX_PADDING = 8.dp

/** Horizontal padding of the article detail content; paragraph text is inset by this plus [PARAGRAPH_TEXT_HORIZONTAL_PADDING]. */
val DETAIL_CONTENT_HORIZONTAL_PADDING = 16.dp

/** Small extra inset for paragraph lines inside the context preview. */
val PARAGRAPH_TEXT_HORIZONTAL_PADDING = 4.dp

/**
 * itemCount counts the placeholder but not the trailing spacer. insertSlotIndex below zero means
 * no placeholder, and selectedItemIndex is a list position while selectedParagraphIndex indexes
 * paragraphs.
 */
@Composable
private fun ParagraphContextBox(
    paragraphs: List<String>,
    selectedParagraphIndex: Int,
    selectedItemIndex: Int,
    insertSlotIndex: Int,
    itemCount: Int,
    boxHeight: Dp,
    measuredTextWidthPx: Float,
    scrollState: LazyListState,
    showBottomSpacer: Boolean,
    onSelectedItemHeightPx: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // 列表尾端的留白高度，讓最後一段也能捲到框頂
    var bottomSpacerHeight by remember { mutableStateOf(0.dp) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(boxHeight)
            .padding(CONTEXT_BOX_PADDING)
            .onSizeChanged { bottomSpacerHeight = with(density) { it.height.toDp() } }
    ) {
        // 與主文同字寬：以螢幕寬扣掉主文兩側水平 padding 作為換行寬度，已量得實際寬度時改用實際寬度
        val screenAvailPx = with(density) {
            // Example: a 360dp screen minus (16 + 4) × 2 gives a 320dp fallback wrap width.
            val wDp = LocalConfiguration.current.screenWidthDp.dp
            val innerHorizontalTextPadding = DETAIL_CONTENT_HORIZONTAL_PADDING + PARAGRAPH_TEXT_HORIZONTAL_PADDING
            (wDp - innerHorizontalTextPadding * 2f).toPx()
        }
        // A measured width of zero or less falls back to the screen-derived width.
        val availPx = measuredTextWidthPx.takeIf { it > 0f } ?: screenAvailPx

        // 依框內可用寬度等比縮小字級，使主文的換行位置在框內仍放得下
        val textPaddingPx = with(density) { PARAGRAPH_TEXT_HORIZONTAL_PADDING.roundToPx() } * 2
        val boxTextWidthPx = (constraints.maxWidth - textPaddingPx).toFloat()
        // Example: a 300px box text width and availPx 320 give (300 − (1.5 + 1)) / 320 ≈ 0.93. The
        // margin of 0.5% plus one pixel keeps scaled lines a little narrower than the box, and the
        // result never drops below 0.1; an unbounded width skips scaling.
        val scale = if (constraints.hasBoundedWidth && availPx > 0f) {
            ((boxTextWidthPx - (0.005f * boxTextWidthPx + 1f)) / availPx).coerceAtLeast(0.1f)
        } else {
            1f
        }

        val defaultTextStyle = LocalDetailBodyTextStyle.current
        // Font size, line height and letter spacing shrink together, so each fixed line narrows
        // proportionally and still fits.
        val baseTextStyle = defaultTextStyle.copy(
            fontSize = defaultTextStyle.fontSize * scale,
            lineHeight = defaultTextStyle.lineHeight * scale,
            letterSpacing = defaultTextStyle.letterSpacing * scale
        )

        val measurerForText = rememberTextMeasurer()

        // 選中段落在列表中的實際高度（文字高度加上下 padding 與段距）
        val selectedItemHeightPx = if (selectedItemIndex < 0) {
            0
        } else {
            // Whenever selectedItemIndex is non-negative, selectedParagraphIndex must be a valid
            // paragraph index, or this lookup throws.
            val target = paragraphs[selectedParagraphIndex]

            // The breaks use the unscaled style at availPx, keyed like the per-item remember
            // below, so the measured text is exactly what the list draws.
            val locked = remember(target, defaultTextStyle, availPx, measurerForText) {
                lockLineBreaks(
                    measurerForText,
                    AnnotatedString(paragraphs[selectedParagraphIndex]),
                    defaultTextStyle,
                    availPx
                )
            }
            // This is measured with the scaled style, the same one the Text uses.
            val lockedTextHeight = remember(locked, baseTextStyle, measurerForText) {
                measurerForText.measure(
                    text = locked.text,
                    style = baseTextStyle,
                ).size.height
            }
            // This follows the item padding rule below: no gap for the last item or for the item
            // just before the insert slot.
            val bottomGap = if (selectedItemIndex != itemCount - 1 && selectedItemIndex + 1 != insertSlotIndex) {
                12.dp * scale
            } else {
                0.dp
            }
            // Example: with text 120px, density 2 and scale 0.9, the extra is (4 + 10.8)dp =
            // 14.8dp → 29.6 → 30px, for a total of 150px.
            lockedTextHeight + with(density) { (2.dp * 2f + bottomGap).roundToPx() }
        }

        // Keyed on the height, so the callback fires on the first composition and afterwards only
        // when the value changes.
        LaunchedEffect(selectedItemHeightPx) {
            onSelectedItemHeightPx(selectedItemHeightPx)
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = scrollState,
        ) {
            items(itemCount) { idx ->
                if (idx == insertSlotIndex) {
                    InsertSlotPlaceholder()
                } else {
                    // Items after the placeholder shift back by one. Example: with insertSlotIndex
                    // 2, item 2 is the placeholder and item 3 shows paragraph 2.
                    val paragraphIdx = if (insertSlotIndex >= 0 && idx > insertSlotIndex) idx - 1 else idx

                    val isSelectedParagraph = paragraphIdx == selectedParagraphIndex
                    // 最後一項及插入位置前一項不留段距
                    val offsetToBePaddedForText =
                        if (idx != itemCount - 1 && idx + 1 != insertSlotIndex) {
                            12.dp * scale
                        } else { 0.dp }

                    // The locked text is recomputed only when this paragraph, the base style, the
                    // wrap width or the measurer changes.
                    val textLocked = remember(paragraphs[paragraphIdx], defaultTextStyle, availPx, measurerForText) {
                        lockLineBreaks(
                            measurerForText,
                            AnnotatedString(paragraphs[paragraphIdx]),
                            defaultTextStyle,
                            availPx
                        )
                    }

                    Text(
                        text = textLocked.text,
                        modifier = Modifier
                            .fillMaxWidth()
                            // 只在選中段落套選取背景
                            .then(
                                if (isSelectedParagraph) {
                                    // The background is applied before the padding, so the
                                    // highlight covers the vertical and bottom padding too.
                                    Modifier.background(
                                        LocalAppColors.current.listItemSelectedBg,
                                        RoundedCornerShape(4.dp)
                                    )
                                } else {
                                    Modifier
                                }
                            )
                            .padding(horizontal = PARAGRAPH_TEXT_HORIZONTAL_PADDING, vertical = 2.dp)
                            .padding(bottom = offsetToBePaddedForText),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Start,
                        style = baseTextStyle,
                    )
                }
            }
            // The spacer is as tall as the visible area, so even the last paragraph can scroll up
            // to the box top.
            if (showBottomSpacer) {
                item {
                    Spacer(Modifier.fillMaxWidth().height(bottomSpacerHeight))
                }
            }
        }
    }
}
