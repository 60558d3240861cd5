/*
 * Shows the edit shortcut on the first paragraph at most once, guarded by
 * editShortcutInitialShown.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.GeneratedArticle

/**
 * 段落編輯快捷鍵僅自動顯示一次：
 * 文章狀態不是 -1 且已有段落時，若第一個段落為 Normal 則對其顯示快捷鍵。
 */
internal suspend fun showEditShortcutOnFirstDisplay(
    article: GeneratedArticle,
    displayItems: List<ParaDisplayItem>,
    editShortcutInitialShown: MutableState<Boolean>,
    editShortcutIndex: MutableState<Int>,
    editShortcutShowTick: MutableState<Int>,
) {
    // The flag is set as soon as these conditions first hold, even if the first item is not
    // Normal, so later calls never show the shortcut automatically.
    if (!editShortcutInitialShown.value
        && article.done != -1
        && displayItems.isNotEmpty()
    ) {
        editShortcutInitialShown.value = true
        // Only index 0 is checked; a Normal item further down the list is not searched for.
        val firstNormal = displayItems.first()
        if (firstNormal.type == ParaDisplayType.Normal) {
            editShortcutIndex.value = 0
            editShortcutShowTick.value = editShortcutShowTick.value + 1
        }
    }
}
