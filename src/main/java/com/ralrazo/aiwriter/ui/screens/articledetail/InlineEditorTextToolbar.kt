/*
 * Supplies a custom Compose TextToolbar whose menu is drawn by InlineEditorSelectionMenu in a
 * fading Popup. The text field calls showMenu and hide, which write snapshot state that the
 * composable reads, so each change recomposes the menu. The host reports scroll positions through
 * onContentScrolled, and the stored anchor is shifted by the scroll delta since showMenu. While
 * the shifted anchor leaves no room for the menu, its state is set aside and later restored. The
 * host must set menuHeightPx, menuGapPx, menuMarginPx and windowHeightProvider; until the heights
 * are known, the menu always counts as fitting.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

class InlineEditorTextToolbar : TextToolbar {
    /**
     * Snapshot state backing menuState, where null means no menu is drawn. At most one of this and
     * hiddenMenuState is non-null at any time.
     */
    private val menuStateHolder = mutableStateOf<TextSelectionMenuState?>(null)
    /**
     * Menu kept aside while it doesn't fit on screen; status still reports Hidden for it.
     */
    private var hiddenMenuState: TextSelectionMenuState? = null
    /**
     * Anchor rect and scroll value captured at showMenu. Later scrolls are measured against
     * baseScroll.
     */
    private var baseRect: Rect? = null
    private var baseScroll: Int = 0
    /**
     * Last scroll value reported by onContentScrolled, recorded even with no menu so the next
     * showMenu captures the right base.
     */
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

    /**
     * A menu set aside because it doesn't fit counts as Hidden, since only the visible state is
     * checked.
     */
    override val status: TextToolbarStatus
        get() = if (menuState != null) TextToolbarStatus.Shown else TextToolbarStatus.Hidden

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?
    ) {
        // A new showMenu replaces any menu set aside and resets the scroll base, so earlier
        // offsets no longer apply.
        baseRect = rect
        baseScroll = currentScroll
        hiddenMenuState = null
        menuStateHolder.value = TextSelectionMenuState(
            rect = rect,
            onCopyRequested = onCopyRequested,
            onPasteRequested = onPasteRequested,
            onCutRequested = onCutRequested,
            onSelectAllRequested = onSelectAllRequested
        )
        // The text field calls showMenu while it composes, with new lambdas each time; reading the
        // menu state here would make it recompose on the state just replaced, without end.
        Snapshot.withoutReadObservation { syncMenuToRect(rect) }
    }

    /**
     * Clearing baseRect makes onContentScrolled return early, so a later scroll cannot bring the
     * menu back.
     */
    override fun hide() {
        baseRect = null
        hiddenMenuState = null
        menuStateHolder.value = null
    }

    fun onContentScrolled(scrollValue: Int) {
        currentScroll = scrollValue
        val anchor = baseRect ?: return
        // Example: anchor top 500 at baseScroll 200, then scrolling to 260 translates it by 200 -
        // 260 = -60, giving top 440.
        val scrolledAnchor = anchor.translate(0f, (baseScroll - scrollValue).toFloat())
        syncMenuToRect(scrolledAnchor)
    }

    /**
     * Re-anchors the menu to [rect]. While the menu doesn't fit on screen it is kept aside
     * (hidden) and restored once there is room again.
     */
    private fun syncMenuToRect(rect: Rect) {
        if (fitsOnScreen(rect)) {
            // When the menu fits, a menu set aside takes priority and is restored at the new rect.
            val pinned = hiddenMenuState
            if (pinned != null) {
                menuStateHolder.value = pinned.copy(rect = rect)
                hiddenMenuState = null
                return
            }
            // With neither a visible nor an aside menu, there is nothing to move.
            val current = menuState ?: return
            menuStateHolder.value = current.copy(rect = rect)
            return
        }
        // The menu no longer fits, so it moves aside with the new rect and the visible state goes
        // null.
        if (menuState != null) {
            hiddenMenuState = menuState?.copy(rect = rect)
            menuStateHolder.value = null
            return
        }
        // The menu is already aside, and its rect keeps following the scroll so it reappears in
        // the right place.
        val pinned = hiddenMenuState ?: return
        hiddenMenuState = pinned.copy(rect = rect)
    }

    /**
     * Returns true when there's room for the menu above the anchor, or else below it.
     * Also true while the menu height or the window height is not known yet.
     */
    private fun fitsOnScreen(rect: Rect): Boolean {
        val screenHeight = windowHeightProvider()
        if (menuHeightPx <= 0f || screenHeight <= 0) return true
        // Example: menu 100, gap 8, margin 16, window 2000. Anchor top 90 gives above = -18 < 16,
        // so the above position fails. Anchor bottom 130 gives below = 138, and 138 + 100 = 238 ≤
        // 1984, so it fits below.
        val above = rect.top - menuHeightPx - menuGapPx
        val aboveFits = above >= menuMarginPx &&
            above + menuHeightPx <= screenHeight - menuMarginPx
        if (aboveFits) return true
        val below = rect.bottom + menuGapPx
        return below >= menuMarginPx &&
            below + menuHeightPx <= screenHeight - menuMarginPx
    }
}

/**
 * Draws the toolbar's current menu as a non-focusable Popup row. It fades in over 100 ms and out
 * over 120 ms, then leaves composition.
 */
@Composable
fun InlineEditorSelectionMenu(
    toolbar: InlineEditorTextToolbar,
    showRegenerate: Boolean,
    showSelectSentence: Boolean,
    onSelectSentenceRequested: () -> Unit,
    onRegenerateRequested: () -> Unit,
) {
    // Reading menuState subscribes this composable to the toolbar's snapshot state, so showMenu,
    // hide and scroll updates recompose it.
    val targetState = toolbar.menuState
    // Keeps the last shown state so the menu can still be drawn while fading out.
    var displayedState by remember { mutableStateOf<TextSelectionMenuState?>(null) }
    if (targetState != null) {
        displayedState = targetState
    }
    // Before any menu has been shown, both states are null and nothing is composed.
    val menuState = targetState ?: displayedState ?: return
    val shouldShow = targetState != null
    var visible by remember { mutableStateOf(true) }
    val alpha = remember { Animatable(0f) }

    // The effect restarts on each change of shouldShow. If the menu is shown again mid fade-out,
    // the running animation is cancelled and alpha animates from its current value back to 1.
    LaunchedEffect(shouldShow) {
        if (shouldShow) {
            visible = true
            alpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 100),
            )
        } else {
            alpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 120),
            )
            // Reached only when the fade-out completes, which removes the Popup on the next
            // recomposition.
            visible = false
        }
    }

    if (!visible) return

    val density = LocalDensity.current
    val anchor = menuState.rect
    // Rebuilt whenever the anchor changes, for example after a scroll re-anchors the menu. The dp
    // values are converted to px with the current density.
    val positionProvider = remember(anchor, density) {
        SelectionMenuPositionProvider(
            anchor,
            with(density) { 4.dp.roundToPx() },
            with(density) { 6.dp.roundToPx() },
        )
    }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = { toolbar.hide() },
        properties = PopupProperties(focusable = false),
    ) {
        Surface(
            modifier = Modifier.graphicsLayer { this.alpha = alpha.value },
            shape = RoundedCornerShape(8.dp),
            color = LocalAppColors.current.menuBg,
            shadowElevation = 6.dp,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each standard item appears only when the text field supplied its callback. Every
                // item hides the toolbar before running its action.
                if (menuState.onCopyRequested != null) {
                    SelectionMenuItem(
                        text = "复制",
                        onClick = {
                            toolbar.hide()
                            menuState.onCopyRequested.invoke()
                        },
                    )
                }
                if (menuState.onPasteRequested != null) {
                    SelectionMenuItem(
                        text = "粘贴",
                        onClick = {
                            toolbar.hide()
                            menuState.onPasteRequested.invoke()
                        },
                    )
                }
                if (menuState.onCutRequested != null) {
                    SelectionMenuItem(
                        text = "剪切",
                        onClick = {
                            toolbar.hide()
                            menuState.onCutRequested.invoke()
                        },
                    )
                }
                if (menuState.onSelectAllRequested != null) {
                    SelectionMenuItem(
                        text = "全选",
                        onClick = {
                            toolbar.hide()
                            menuState.onSelectAllRequested.invoke()
                        },
                    )
                }
                when {
                    // The first matching branch wins, so when showRegenerate is true the
                    // select-sentence item is not shown even if showSelectSentence is true.
                    showRegenerate -> {
                        SelectionMenuItem(
                            text = "重新生成",
                            color = MaterialTheme.colorScheme.primary,
                            onClick = {
                                toolbar.hide()
                                onRegenerateRequested()
                            },
                        )
                    }

                    showSelectSentence -> {
                        SelectionMenuItem(
                            text = "选中整句",
                            color = MaterialTheme.colorScheme.primary,
                            onClick = {
                                toolbar.hide()
                                onSelectSentenceRequested()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One menu entry with a 48 dp tall touch area and no press indication, showing its label on a
 * single line.
 */
@Composable
private fun SelectionMenuItem(
    text: String,
    color: Color = LocalAppColors.current.selectionMenuText,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .height(48.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 9.5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp,
            lineHeight = 20.sp,
            maxLines = 1,
        )
    }
}
