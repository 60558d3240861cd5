/*
 * Locates a diagnosis advice's quoted passage inside article paragraphs and shows the advice in a
 * draggable floating card. findAdviceQuote searches paragraphs from ParagraphSplitter, first for
 * an exact trimmed match and then for a match with paragraph whitespace dropped and characters
 * folded by normalizeAdviceMatchChar, mapping the hit back to raw offsets. matchesAdviceQuote
 * rechecks a stored range with the same folding, and sentenceLineBounds turns a range into
 * view-pixel line bounds from a paragraph's TextLayoutResult. DiagnoseAdviceFloatingLayer places
 * DiagnoseAdviceCard above an anchor, follows scrolling and clamps dragging; the card reports
 * every action through callbacks.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.components.ChevronNavIcon
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ParagraphSplitter
import com.ralrazo.aiwriter.util.ToastHelper
import kotlin.math.roundToInt

/**
 * 诊断建议在正文中的定位：段落序号、段内偏移 [start]~[end] 及对应原文片段 [quote]。
 */
data class DiagnoseAdviceLocate(
    val paragraphIndex: Int,
    val start: Int,
    val end: Int,
    val quote: String,
    val advice: String,
    /** 是否可生成改进意见 */
    val canGenerate: Boolean,
    /** 定位请求序号 */
    val requestId: Long
)

/**
 * Pattern whose first match marks where a quote's usable leading text ends; only
 * adviceQuoteEllipsisPrefix reads it.
 */
private val adviceQuoteEllipsisRegex = Regex("")

/**
 * Returns the trimmed text of quote before the first regex match as a shorter search candidate, or
 * null when nothing matches or the trimmed prefix is empty.
 */
private fun adviceQuoteEllipsisPrefix(quote: String): String? {
    val match = adviceQuoteEllipsisRegex.find(quote) ?: return null
    return ParagraphSplitter.trimParagraph(quote.substring(0, match.range.first)).takeIf { it.isNotEmpty() }
}

/**
 * Finds [quote] inside [content] using paragraph splitting; returns the paragraph index and the
 * range within that paragraph's raw text.
 */
fun findAdviceQuote(content: String, quote: String): Pair<Int, IntRange>? {
    // Empty content, or content that splits into no paragraphs, has nothing to search.
    if (content.isEmpty()) return null
    val spans = ParagraphSplitter.split(content)
    if (spans.isEmpty()) return null

    // Candidates are tried in this order, and each goes through both passes below before the next
    // is tried, so a fuzzy hit on the full quote wins over an exact hit on a shorter variant.
    // filterNotNull drops a missing prefix.
    val candidates = buildList {
        add(quote)
        add(adviceQuoteEllipsisPrefix(quote))
        add(quote.trimEnd(*charArrayOf()))
    }.filterNotNull()

    for (candidate in candidates) {
        val needle = ParagraphSplitter.trimParagraph(candidate)
        // indexOf with an empty needle would match at 0 in every paragraph, so a candidate that
        // trims to nothing is skipped.
        if (needle.isEmpty()) continue

        // Exact pass: the first paragraph containing the trimmed needle wins. The range is
        // inclusive, so a 4-char needle found at 10 gives 10..13.
        for ((index, span) in spans.withIndex()) {
            val raw = span.rawText(content)
            val start = raw.indexOf(needle)
            if (start >= 0) {
                return index to IntRange(start, start + needle.length - 1)
            }
        }

        // Fuzzy pass: paragraph whitespace is dropped and each character is folded, so differences
        // in spacing, full-width forms, quote style or comma style no longer block a match.
        val normalizedNeedle = buildString(needle.length) {
            for (ch in needle) {
                if (ParagraphSplitter.isParagraphWhitespace(ch)) continue
                append(normalizeAdviceMatchChar(ch))
            }
        }
        // A needle made only of paragraph whitespace leaves nothing to compare.
        if (normalizedNeedle.isEmpty()) continue

        // Each paragraph is folded the same way. rawIndices records the raw index of every kept
        // character, so a hit in the folded text can be mapped back to raw offsets.
        for ((index, span) in spans.withIndex()) {
            val raw = span.rawText(content)
            val builder = StringBuilder(raw.length)
            val rawIndices = ArrayList<Int>(raw.length)
            for ((ri, ch) in raw.withIndex()) {
                if (ParagraphSplitter.isParagraphWhitespace(ch)) continue
                builder.append(normalizeAdviceMatchChar(ch))
                rawIndices.add(ri)
            }
            val normalizedPara = builder.toString()
            // Example: raw "ＡＢ。" and needle "AB." fail the exact pass, but both fold to "AB.";
            // rawIndices is [0,1,2], idx is 0, so the result is 0..2. Whitespace skipped inside a
            // hit stays inside the returned range.
            val idx = normalizedPara.indexOf(normalizedNeedle)
            if (idx >= 0) {
                val startRaw = rawIndices[idx]
                val endRaw = rawIndices[idx + normalizedNeedle.length - 1] + 1
                return index to IntRange(startRaw, endRaw - 1)
            }
        }
    }
    // No candidate matched in any paragraph under either pass.
    return null
}

/**
 * True when paragraphText[start, endExclusive) equals one of the same three candidates
 * findAdviceQuote uses, after whitespace removal and folding. The comparison is whole-string, so a
 * range that merely contains the quote fails. Out-of-bounds or empty ranges return false.
 */
fun matchesAdviceQuote(paragraphText: String, start: Int, endExclusive: Int, quote: String): Boolean {
    if (start < 0 || start >= endExclusive || endExclusive > paragraphText.length) return false
    val matched = normalizeAdviceMatchText(paragraphText.substring(start, endExclusive))
    // A range holding only whitespace folds to empty and is rejected, instead of being compared
    // against an empty candidate.
    if (matched.isEmpty()) return false
    return listOfNotNull(
        quote,
        adviceQuoteEllipsisPrefix(quote),
        quote.trimEnd(*charArrayOf()),
    ).any { candidate ->
        normalizeAdviceMatchText(candidate).isNotEmpty() &&
            normalizeAdviceMatchText(candidate) == matched
    }
}

/**
 * The same folding as findAdviceQuote's fuzzy pass, applied to a whole string. The two must stay
 * in step, or ranges found there stop passing matchesAdviceQuote.
 */
private fun normalizeAdviceMatchText(s: String): String =
    buildString(s.length) {
        for (ch in s) {
            if (ParagraphSplitter.isParagraphWhitespace(ch)) continue
            append(normalizeAdviceMatchChar(ch))
        }
    }

/**
 * Returns the top and bottom (in view px) of the lines covered by [range] in [layout], or null
 * if [layout] was not built from [paragraphText].
 */
fun sentenceLineBounds(
    layout: TextLayoutResult,
    paragraphText: String,
    range: IntRange,
    paragraphTop: Float,
    textTopInsetPx: Float,
): Pair<Float, Float>? {
    // A layout measured for different text would give line numbers unrelated to range, so the
    // caller gets null instead.
    if (layout.layoutInput.text.text != paragraphText) return null
    val len = layout.layoutInput.text.length
    // range.last + 1 turns the inclusive range into an exclusive end. Both ends are clamped to the
    // layout, with end kept at least start, so a range lying wholly past the text collapses and
    // returns null.
    val start = range.first.coerceIn(0, len)
    val end = (range.last + 1).coerceIn(start, len)
    if (start >= end) return null
    // Line positions are layout-local; adding paragraphTop and the text inset moves them into view
    // coordinates. Example: paragraphTop 100, inset 8, first line top 0, last line bottom 40 gives
    // (108, 148).
    val lineFirst = layout.getLineForOffset(start)
    val lineLast = layout.getLineForOffset(end - 1)
    val topInView = paragraphTop + textTopInsetPx + layout.getLineTop(lineFirst)
    val bottomInView = paragraphTop + textTopInsetPx + layout.getLineBottom(lineLast)
    return topInView to bottomInView
}

/**
 * Fills the parent box and floats the advice card just above anchorY, which is given in
 * scrolled-content coordinates. A new anchorKey resets the user's drag offset and restarts drag
 * detection.
 */
@Composable
fun BoxScope.DiagnoseAdviceFloatingLayer(
    advice: String,
    activeQuote: String,
    onQuoteClick: (String) -> Unit,
    anchorY: Float,
    scrollOffset: () -> Int,
    anchorKey: Long,
    showGenerate: Boolean,
    adviceIndex: Int,
    adviceCount: Int,
    onPrevAdvice: () -> Unit,
    onNextAdvice: () -> Unit,
    onClose: () -> Unit,
    onGenerateHere: () -> Unit,
    onReturnToResult: () -> Unit,
) {
    val density = LocalDensity.current
    // cardGap is the space left between the card's bottom and the anchor; maxCardWidth caps the
    // card at 360dp.
    val cardGap = with(density) { 30.dp.toPx() }
    val maxCardWidth = with(density) { 360.dp.toPx() }
    // boxSize and cardSize are fed back by onSizeChanged and start at zero, so the first placement
    // uses a card height of 0 until the card is measured.
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    val cardSize = remember { mutableStateOf(IntSize.Zero) }
    // User drag offset added on top of the computed base position; keyed on anchorKey so each new
    // anchor starts undragged.
    val dragPixels = remember(anchorKey) { mutableStateOf(Offset.Zero) }
    // Drag bounds from the last layout: base Y, max Y, max X.
    val boundKeys = remember { FloatArray(3) }

    Box(
        Modifier
            .matchParentSize()
            .onSizeChanged { boxSize.value = it },
    ) {
        val floorPx = boxSize.value
        // The card is composed only once the layer has a measured size, because the card's width
        // depends on it.
        if (floorPx != IntSize.Zero) {
            // Card width is the layer width, capped at 360dp.
            val cardWidthDp = with(density) {
                minOf(floorPx.width, maxCardWidth.toInt()).toDp()
            }
            DiagnoseAdviceCard(
                modifier = Modifier
                    .width(cardWidthDp)
                    .onSizeChanged { cardSize.value = it }
                    .offset {
                        // This lambda runs at placement and reads scrollOffset(), the sizes and
                        // the drag there each time, so the position follows them on every
                        // placement.
                        val maxX = boxSize.value.width.toFloat()
                        val maxY = boxSize.value.height.toFloat()
                        val scroll = scrollOffset()
                        // Example: anchorY 900, scroll 300, card height 200, gap 60px, layer
                        // height 1000 give localAnchor 600, baseY 340 and resetHighKey 800. The
                        // card top can then move from 0 to 800, so drag y is kept within [-340,
                        // 460].
                        val localAnchor = anchorY - scroll
                        // The highest top edge that keeps the whole card inside the layer; it
                        // becomes 0 when the card is taller than the layer.
                        val resetHighKey = (maxY - cardSize.value.height).coerceAtLeast(0f)
                        val baseY = (localAnchor - cardSize.value.height - cardGap)
                            .coerceIn(0f, resetHighKey)
                        // The sum is clamped again because baseY moves with scrolling while
                        // dragPixels does not, so an earlier drag could otherwise push the card
                        // outside the layer.
                        val allowY = (dragPixels.value.y + baseY).coerceIn(0f, resetHighKey)
                        val allowX = (maxX - cardSize.value.width).coerceAtLeast(0f)
                        // These values are published for the drag handler, which runs outside
                        // placement and has no other way to see baseY or the limits. Before the
                        // first placement they are all zero.
                        boundKeys[0] = baseY
                        boundKeys[1] = resetHighKey
                        boundKeys[2] = allowX
                        IntOffset(
                            dragPixels.value.x.coerceIn(0f, allowX).roundToInt(),
                            allowY.roundToInt(),
                        )
                    }
                    .pointerInput(anchorKey) {
                        // Each drag step is clamped with the last placement's bounds, which keeps
                        // baseY + drag y within [0, resetHighKey] and x within [0, allowX].
                        // Consuming the change keeps handlers further up that check consumption
                        // from also acting on it.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            dragPixels.value = Offset(
                                (dragPixels.value.x + dragAmount.x).coerceIn(0f, boundKeys[2]),
                                (dragPixels.value.y + dragAmount.y)
                                    .coerceIn(-boundKeys[0], boundKeys[1] - boundKeys[0]),
                            )
                        }
                    },
                advice = advice,
                activeQuote = activeQuote,
                onQuoteClick = onQuoteClick,
                showGenerate = showGenerate,
                adviceIndex = adviceIndex,
                adviceCount = adviceCount,
                onPrevAdvice = onPrevAdvice,
                onNextAdvice = onNextAdvice,
                onClose = onClose,
                onGenerateHere = onGenerateHere,
                onReturnToResult = onReturnToResult,
            )
        }
    }
}

/**
 * Shows one advice with optional prev/next chevrons, a long-press copy menu, tappable quotes and
 * the generate/return actions. It keeps only UI state (menu visibility, press point, text layout)
 * and reports every action through its callbacks.
 */
@Composable
private fun DiagnoseAdviceCard(
    advice: String,
    activeQuote: String,
    onQuoteClick: (String) -> Unit,
    showGenerate: Boolean,
    adviceIndex: Int,
    adviceCount: Int,
    onPrevAdvice: () -> Unit,
    onNextAdvice: () -> Unit,
    onClose: () -> Unit,
    onGenerateHere: () -> Unit,
    onReturnToResult: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    val toastCtx = LocalContext.current
    val copyLabel = ""
    // Rewrites numbering such as "1、" or "2．" to "1." and "2." for display only; the copy action
    // still copies the original advice.
    val displayAdvice = remember(advice) { Regex("(\\d+)[、．]").replace(advice, "\$1.") }
    // findAdviceScopeQuoteRanges is given displayAdvice, so these ranges refer to displayAdvice
    // rather than advice.
    val quoteRanges = remember(displayAdvice) { findAdviceScopeQuoteRanges(displayAdvice) }
    val quoteColor = MaterialTheme.colorScheme.primary
    // Rebuilt when the text, the ranges, the theme's primary color or activeQuote changes, so the
    // highlighting follows the current quote.
    val adviceText = remember(displayAdvice, quoteRanges, quoteColor, activeQuote) {
        adviceQuoteAnnotatedString(displayAdvice, quoteRanges, quoteColor, activeQuote)
    }
    // The tap detector restarts only when displayAdvice or activeQuote changes. Reading
    // onQuoteClick through this updated state lets it call the newest callback without a restart.
    val latestOnQuoteClick by rememberUpdatedState(onQuoteClick)
    // Filled by onTextLayout. The tap detector receives this holder rather than a value, so it
    // sees layouts produced after it started.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val haptic = LocalHapticFeedback.current
    // menuExpanded and pressPx are handed to the tap detector. The zero-size box below reads
    // pressPx to place the copy menu.
    val menuExpanded = remember { mutableStateOf(false) }
    val pressPx = remember { mutableStateOf(Offset.Zero) }
    val c = LocalAppColors.current

    val cardShape = RoundedCornerShape(8.dp)

    Surface(
        modifier
            .pointerInput(Unit) {
                // Swallow taps on the card.
                detectTapGestures { }
            },
        shape = cardShape,
        color = c.adviceCardBg,
        shadowElevation = 6.dp,
        border = BorderStroke(
            width = 0.5.dp,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.20f),
        ),
    ) {
        Box {
            Column(modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 2.dp)) {
                // The end padding keeps the title clear of the 28dp close button drawn over the
                // card's top-end corner.
                Text(
                    "",
                    modifier = Modifier.padding(end = 36.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight(650),
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chevrons appear only when there is more than one advice; prev is disabled on
                    // the first one.
                    if (adviceCount > 1) {
                        AdviceNavChevron(
                            isPrev = true,
                            enabled = adviceIndex > 0,
                            onClick = onPrevAdvice,
                        )
                    }
                    // The weight lets the advice text take the width left between the chevrons.
                    Box(modifier = Modifier.weight(1f)) {
                        Text(
                            text = adviceText,
                            modifier = Modifier.pointerInput(displayAdvice, activeQuote) {
                                // A new callback holder is created on each restart. It forwards to
                                // latestOnQuoteClick, so changes to onQuoteClick are still picked
                                // up.
                                detectDiagnoseAdviceTaps(
                                    hapticFeedback = haptic,
                                    copyPressOffset = pressPx,
                                    showCopyMenu = menuExpanded,
                                    displayAdvice = displayAdvice,
                                    quoteRanges = quoteRanges,
                                    activeQuote = activeQuote,
                                    currentOnQuoteClick = mutableStateOf<((String) -> Unit)?>({ latestOnQuoteClick(it) }),
                                    adviceTextLayout = textLayoutResult,
                                )
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight(500),
                            textAlign = TextAlign.Start,
                            onTextLayout = { textLayoutResult.value = it },
                        )
                        // A zero-size box is moved to the press point, so the DropdownMenu opens
                        // where the text was pressed, because the menu positions itself relative
                        // to its parent.
                        Box(
                            modifier = Modifier
                                .offset { IntOffset(pressPx.value.x.roundToInt(), pressPx.value.y.roundToInt()) }
                                .size(0.dp),
                        ) {
                            DropdownMenu(
                                expanded = menuExpanded.value,
                                onDismissRequest = { menuExpanded.value = false },
                                containerColor = c.menuBg,
                                tonalElevation = 0.dp,
                            ) {
                                // Closes the menu first, then copies the original advice rather
                                // than the renumbered displayAdvice.
                                DropdownMenuItem(
                                    text = { Text("" + copyLabel) },
                                    onClick = {
                                        menuExpanded.value = false
                                        clipboard.setText(AnnotatedString(advice))
                                        ToastHelper.show(toastCtx, copyLabel + "")
                                    },
                                )
                            }
                        }
                    }
                    // Next is enabled only for an index from 0 to adviceCount - 2. For example,
                    // with 3 advices, an index of 2 or a negative index disables it.
                    if (adviceCount > 1) {
                        AdviceNavChevron(
                            isPrev = false,
                            enabled = adviceIndex < adviceCount - 1 && adviceIndex >= 0,
                            onClick = onNextAdvice,
                        )
                    }
                }
                // End-aligned action row. Generate shows only when showGenerate is true;
                // return-to-result always shows.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (showGenerate) {
                        DiagnoseAdviceActionText(
                            text = "",
                            onClick = onGenerateHere,
                        )
                    }
                    DiagnoseAdviceActionText(
                        text = "",
                        onClick = onReturnToResult,
                    )
                }
            }
            // The close button overlays the card's top-end corner instead of taking space in the
            // column.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 6.dp, top = 2.dp)
                    .size(28.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * A 28dp clickable chevron. When disabled, it uses a fainter tint and the clickable ignores
 * presses.
 */
@Composable
private fun AdviceNavChevron(
    isPrev: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val tint = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f)
    }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ChevronNavIcon(isPrev, tint)
    }
}

/**
 * Clip comes before clickable, so the ripple keeps the rounded corners. Padding comes after
 * clickable, so the padded area is part of the touch target.
 */
@Composable
private fun DiagnoseAdviceActionText(
    text: String,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Removes every match of the pattern from advice and trims the result.
 */
fun stripAdviceNumbering(advice: String): String =
    Regex("").replace(advice, "").trim()

/**
 * Folds one character for fuzzy quote matching. Callers drop paragraph whitespace before calling
 * it, and apply it to both the quote and the paragraph, so both sides fold alike.
 */
private fun normalizeAdviceMatchChar(c: Char): Char {
    var ch = c
    if (ch == '\u3000') ch = ' '
    // Full-width ASCII forms sit exactly 0xFEE0 above ASCII. For example, 'Ａ' U+FF21 minus 0xFEE0
    // is 'A' U+0041, and '，' becomes ','.
    if (ch.code in 0xFF01..0xFF5E) {
        ch = (ch.code - 0xFEE0).toChar()
    }
    // This runs after the full-width step, so a full-width quote mark already arrives here as
    // ASCII. Single quotes, the backtick, curly quotes and corner brackets all collapse to '"', so
    // quote style never blocks a match.
    if (ch in "\"'`\u2018\u2019\u201C\u201D") {
        ch = '"'
    } else if (ch == '「' || ch == '」' || ch == '『' || ch == '』') {
        ch = '"'
    } else if (ch == '、') {
        ch = ','
    } else if (ch == '。') {
        ch = '.'
    }
    return ch
}
