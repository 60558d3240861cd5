/*
 * Suspending invoke returns its Boolean argument unchanged, doing nothing else.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

internal class ParagraphContextBox2Lambda {
    public suspend operator fun invoke(unconsumedDelta: Boolean): Boolean {
        return unconsumedDelta
    }
}
