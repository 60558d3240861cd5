/*
 * Suspending invoke hands back the given Boolean as-is, with no side effects.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

internal class ParagraphContextBox3Lambda {
    public suspend operator fun invoke(unconsumedDelta: Boolean): Boolean {
        return unconsumedDelta
    }
}
