/*
 * Wraps a bring-into-view spec so that automatic scrolling to focused content stops while
 * EditingScrollSuppressor.suppressed is true; otherwise every call goes to the wrapped spec.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.BringIntoViewSpec

internal class EditorAwareBringIntoViewSpec(
    private val defaultBringIntoViewSpec: BringIntoViewSpec
) : BringIntoViewSpec {
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = defaultBringIntoViewSpec.scrollAnimationSpec

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // A zero distance leaves the container where it is.
        if (EditingScrollSuppressor.suppressed) return 0f
        return defaultBringIntoViewSpec.calculateScrollDistance(offset, size, containerSize)
    }

}
