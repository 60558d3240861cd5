/*
 * Resets the double-tap paragraph selection and drops the measured bounds and text layouts whose
 * index no longer exists in the current display list.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextLayoutResult

/**
 * 清理段落相關 UI 狀態（如雙擊選取、bounds、textLayouts），
 * 避免在文章文字或段落數量變動後殘留舊的選取與測量資訊。
 */
internal suspend fun clearStaleParagraphs(
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    paragraphTextLayouts: SnapshotStateMap<Int, TextLayoutResult?>,
    selectedParagraphIndex: MutableState<Int>,
    displayItems: List<ParaDisplayItem>,
) {
    // 顯示列表已換（例如段落數變動）：索引可能對應到新段落，一律清除雙擊選取
    selectedParagraphIndex.value = -1
    // filter builds a separate key list before removal, so the map is not changed while it is
    // being walked. For example, with 3 items, keys 3 and 4 are removed and keys 0 to 2 are kept.
    paragraphBounds.keys.filter { it >= displayItems.size }.forEach { paragraphBounds.remove(it) }
    paragraphTextLayouts.keys.filter { it >= displayItems.size }.forEach { paragraphTextLayouts.remove(it) }
}
