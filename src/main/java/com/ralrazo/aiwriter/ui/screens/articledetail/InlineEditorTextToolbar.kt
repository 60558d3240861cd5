package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * Exposes menu state for the host to render, and keeps the menu anchored as content scrolls.
 */
class InlineEditorTextToolbar : TextToolbar {
    private val menuStateHolder = mutableStateOf<TextSelectionMenuState?>(null)
    /**
     * Menu kept aside while its anchor has no room. It is non-null only while menuStateHolder is
     * null.
     */
    private var hiddenMenuState: TextSelectionMenuState? = null
    private var baseRect: Rect? = null
    /**
     * Scroll value when the menu was shown. If shown at 100 and now at 160, the anchor moves up
     * 60px.
     */
    private var baseScroll: Int = 0
    private var currentScroll: Int = 0

    /** Rendered menu height in px, set by the host. */
    var menuHeightPx: Float = 0f

    /** Gap (px) between the anchor and the menu. */
    var menuGapPx: Float = 0f

    /** Min distance (px) from screen top/bottom. */
    var menuMarginPx: Float = 0f

    /** Returns the current window height in px; 0 means unknown. */
    var windowHeightProvider: () -> Int = { 0 }

    val menuState: TextSelectionMenuState?
        get() = menuStateHolder.value

    override val status: TextToolbarStatus
        get() = if (menuState != null) TextToolbarStatus.Shown else TextToolbarStatus.Hidden

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?
    ) {
        baseRect = rect
        // Scroll offsets are measured from the moment this rect was reported.
        baseScroll = currentScroll
        // A fresh show discards any menu kept aside.
        hiddenMenuState = null
        menuStateHolder.value = TextSelectionMenuState(
            rect = rect,
            onCopyRequested = onCopyRequested,
            onPasteRequested = onPasteRequested,
            onCutRequested = onCutRequested,
            onSelectAllRequested = onSelectAllRequested
        )
        syncMenuToRect(rect)
    }

    override fun hide() {
        baseRect = null
        hiddenMenuState = null
        menuStateHolder.value = null
    }

    fun onContentScrolled(scrollValue: Int) {
        currentScroll = scrollValue
        // After hide, scrolling only records currentScroll.
        val anchor = baseRect ?: return
        val scrolledAnchor = anchor.translate(0f, (baseScroll - scrollValue).toFloat())
        syncMenuToRect(scrolledAnchor)
    }

    /**
     * Re-anchors the menu to [rect]. While the menu doesn't fit on screen it is kept aside
     * (hidden) and restored once there is room again.
     */
    private fun syncMenuToRect(rect: Rect) {
        if (fitsOnScreen(rect)) {
            val pinned = hiddenMenuState
            if (pinned != null) {
                menuStateHolder.value = pinned.copy(rect = rect)
                hiddenMenuState = null
                return
            }
            val current = menuState ?: return
            menuStateHolder.value = current.copy(rect = rect)
            return
        }
        if (menuState != null) {
            hiddenMenuState = menuState?.copy(rect = rect)
            menuStateHolder.value = null
            return
        }
        val pinned = hiddenMenuState ?: return
        hiddenMenuState = pinned.copy(rect = rect)
    }

    /**
     * Returns true when there's room for the menu above the anchor, or else below it.
     * Also true while the menu height or the window height is not known yet.
     */
    private fun fitsOnScreen(rect: Rect): Boolean {
        val screenHeight = windowHeightProvider()
        // Unknown sizes count as fitting, so the menu is not hidden before it is measured.
        if (menuHeightPx <= 0f || screenHeight <= 0) return true
        // With top 300, height 100 and gap 8, the menu spans 192 to 292. That range must stay
        // within the margins.
        val above = rect.top - menuHeightPx - menuGapPx
        val aboveFits = above >= menuMarginPx &&
            above + menuHeightPx <= screenHeight - menuMarginPx
        if (aboveFits) return true
        val below = rect.bottom + menuGapPx
        return below >= menuMarginPx &&
            below + menuHeightPx <= screenHeight - menuMarginPx
    }
}
