package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import kotlinx.coroutines.flow.first

private val CONTEXT_BOX_PADDING = 8.dp

// Lays out the paragraph list with an optional insert slot, keeps the list scrolled to the
// right item, and sizes the tail filler.
@Composable
private fun ParagraphContextBox(
    list: List<String>,
    currentIndex: Int,
    insertSlot: Int,
    initialScrollIndex: Int,
    maxHeight: Dp,
    minHeight: Dp,
    onSlotClick: (Int) -> Unit = {},
) {
    // Sanitise insertSlot so the LazyColumn computed item count agrees with the slot-index
    // math inside the items lambda below.
    val safeInsertSlot = if (insertSlot in 0..list.size) insertSlot else -1
    val itemCount = list.size + if (safeInsertSlot >= 0) 1 else 0
    // Item-space index of the current paragraph, shifted past the insert slot; -1 when
    // currentIndex is out of range.
    val currentItemIndex = if (currentIndex in list.indices) {
        // With slot 2, currentIndex 3 maps to item 4 and currentIndex 1 stays item 1. The slot
        // item is never current, so the two branches below cannot match the same item.
        if (safeInsertSlot >= 0 && currentIndex >= safeInsertSlot) currentIndex + 1 else currentIndex
    } else -1
    // When the current paragraph is the last one (and there is no insert slot), a tail
    // filler item lets it scroll up instead of being clamped at the end of the list.
    val needsTailOffset = safeInsertSlot < 0 && list.size > 1 &&
        currentIndex == list.lastIndex
    // Tail filler height: starts at maxHeight and is corrected once the list is laid out.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Keyed on needsTailOffset so the filler height resets to its starting value whenever the
    // filler turns on or off.
    val tailHeightState = androidx.compose.runtime.remember(needsTailOffset) {
        androidx.compose.runtime.mutableStateOf(if (needsTailOffset) maxHeight else 0.dp)
    }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = initialScrollIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0)),
    )
    // Once the list is laid out, if the insert slot sits above the vertical center of the
    // viewport, scroll back so it lands centered.
    androidx.compose.runtime.LaunchedEffect(safeInsertSlot) {
        if (safeInsertSlot < 0) return@LaunchedEffect
        // Before the first layout visibleItemsInfo is empty, so the lookups below would find
        // nothing. Waiting for a non-empty layout makes the lookup run once.
        androidx.compose.runtime.snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }
            .first { it }
        val itemInfo = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == safeInsertSlot } ?: return@LaunchedEffect
        val viewport = listState.layoutInfo.viewportSize.height
        // With viewport 800px, item 100px and item offset 200px, target is 350 and offset is 150.
        // scrollBy(-150) moves the slot down to center. A slot at or below center gives offset ≤ 0
        // and no scroll.
        val target = (viewport - itemInfo.size) / 2f
        val offset = target - itemInfo.offset
        if (offset > 0f) listState.scrollBy(-offset)
    }
    // Once the list is laid out, size the tail filler to the viewport space left below the
    // last item.
    androidx.compose.runtime.LaunchedEffect(needsTailOffset, maxHeight) {
        if (!needsTailOffset) return@LaunchedEffect
        androidx.compose.runtime.snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }
            .first { it }
        val tailItem = listState.layoutInfo.visibleItemsInfo
            .lastOrNull { it.index == itemCount - 1 } ?: return@LaunchedEffect
        val keptVisible = (listState.layoutInfo.viewportSize.height - tailItem.size).coerceAtLeast(0)
        tailHeightState.value = with(density) { keptVisible.toDp() }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .background(LocalAppColors.current.infoCardBg, RoundedCornerShape(8.dp))
            .padding(CONTEXT_BOX_PADDING),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = CONTEXT_BOX_PADDING),
        ) {
            items(count = itemCount) { itemIndex ->
                when {
                    itemIndex == currentItemIndex -> {
                        // Paragraph being rewritten: shown blank.
                        PaulpinoParagraph(
                            text = "",
                            isCurrent = true,
                            isYellow = true,
                            onClick = null,
                            forcedTextLines = 1,
                        )
                    }
                    itemIndex == safeInsertSlot -> {
                        // "新增" slot: no text, only the marker; the card is held at minHeight.
                        PaulpinoParagraph(
                            text = "",
                            isCurrent = true,
                            isYellow = true,
                            isPaulpinoOnly = true,
                            onClick = { onSlotClick(safeInsertSlot) },
                            minCardHeight = minHeight,
                        )
                    }
                    else -> {
                        val paraIndex = when {
                            safeInsertSlot < 0 -> itemIndex
                            // This is the inverse of the slot shift: with slot 2, item 3 is
                            // paragraph 2. The slot item itself is handled above, so paraIndex
                            // stays within list.indices.
                            itemIndex > safeInsertSlot -> itemIndex - 1
                            else -> itemIndex
                        }
                        val paragraphText = list[paraIndex]
                        val isCurrent = paraIndex == currentIndex
                        // Trimmed only to test for blank text, so paragraphs made only of
                        // whitespace take no clicks.
                        val cleanedText = paragraphText.trim()
                        PaulpinoParagraph(
                            text = paragraphText,
                            isCurrent = isCurrent,
                            isYellow = false,
                            onClick = if (!isCurrent && cleanedText.isNotEmpty()) {
                                {
                                    // Clicking the paragraph directly above an open slot closes it
                                    // (-1). Clicking any other paragraph opens a slot below it.
                                    val sameSlot = safeInsertSlot == paraIndex + 1
                                    onSlotClick(if (sameSlot) -1 else paraIndex + 1)
                                }
                            } else null,
                            // With the tail filler active, non-current paragraphs use a fixed
                            // line count so card heights stay stable.
                            forcedTextLines = if (needsTailOffset && !isCurrent) CURRENT_FIXED_LINES else null,
                        )
                    }
                }
            }
            // Blank tail item whose height follows tailHeightState.
            if (needsTailOffset) {
                item(key = "laysheet-tail", contentType = "tail") {
                    Box(Modifier.fillMaxWidth().height(tailHeightState.value))
                }
            }
        }
    }
}
