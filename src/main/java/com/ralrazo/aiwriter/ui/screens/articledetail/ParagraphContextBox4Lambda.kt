/*
 * Each suspending invoke ignores its scope and passes the stored pixel height to the stored
 * callback.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import kotlinx.coroutines.CoroutineScope

internal class ParagraphContextBox4Lambda(
    private val onTargetItemHeight: (Int) -> Unit,
    private val targetItemHeightPx: Int,
) {
    public suspend operator fun invoke(scope: CoroutineScope) {
        onTargetItemHeight(targetItemHeightPx)
    }
}
