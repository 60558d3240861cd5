/*
 * Renders one row of a lazy list of style profiles: a colored circle with the name's first
 * character, the name with a formatted modification time, a one-line description, and an indented
 * divider below. The class captures the list, view model, haptics and callbacks once, and the list
 * calls invoke for each index. A pointer handler sends taps to onProfileClick and hands long
 * presses to a dropdown menu. The press position and the expanded flag are per-row state shared by
 * the gesture helper, PressOffsetPositioner, DismissMenuAction and StyleProfileMenuContent.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.TimeUtils
import kotlin.math.roundToInt

/**
 * colorPickerProfile is not read here; it is passed on to the menu content so a menu action can
 * set the profile being recolored.
 */
class StyleProfileItemLambda(private val items: List<StyleProfile>, private val viewModel: StyleProfileViewModel, private val hapticFeedback: HapticFeedback, private val onProfileClick: (StyleProfile) -> Unit, private val onViewGeneratedArticles: (StyleProfile) -> Unit, private val colorPickerProfile: MutableState<StyleProfile?>) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must be within items, since a plain list lookup throws otherwise.
        val profile = items[index]
        // Each row remembers its own menu state, so opening one row's menu leaves the other rows
        // closed.
        val menuExpanded = remember { mutableStateOf(false) }
        val pressPosition = remember { mutableStateOf(Offset.Zero) }
        // Only the row whose id equals the view model's focusedId is highlighted, and this check
        // runs again on every recomposition.
        val isFocused = viewModel.focusedId == profile.id
        val focusBgColor = LocalAppColors.current.listItemSelectedBg

        Box {
            // The background comes before pointerInput and padding in the chain, so the highlight
            // covers the whole row including its 16dp and 11dp padding.
            val rowModifier = Modifier.fillMaxWidth().then(if (isFocused) Modifier.background(focusBgColor) else Modifier)

            // pointerInput is keyed on profile.id, so the gesture coroutine restarts when this
            // slot shows a different profile, and the remembered block is rebuilt when any of its
            // four keys changes.
            Row(
                modifier = rowModifier
                    .pointerInput(profile.id, remember<suspend PointerInputScope.() -> Unit>(
                        hapticFeedback,
                        viewModel,
                        profile,
                        onProfileClick
                    ) {
                        {
                            // Tap opens the profile; long press shows the menu at the press position
                            detectProfileLongPressAndTap(hapticFeedback, viewModel, profile, pressPosition, menuExpanded) {
                                onProfileClick(profile)
                            }
                        }
                    })
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 頭像圓
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(avatarColor(profile.name, profile.id)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = profile.name.take(1),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // 12dp separates the 48dp avatar from the text column.
                Spacer(modifier = Modifier.width(12.dp))
                // 中間主要內容
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The header shows the name beside profile.mtime as formatted by
                    // TimeUtils.formatSmartTime.
                    TitleWithTimeRow(
                        profile.name,
                        TimeUtils.formatSmartTime(profile.mtime)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // The description is limited to one faded line and ends with an ellipsis when
                    // it overflows.
                    Text(
                        text = profile.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Dropdown menu
            val menuOffset = remember { PressOffsetPositioner(pressPosition) }
            // This box has zero size and is moved to the recorded press point, so the
            // DropdownMenu, which is placed relative to its parent, opens where the finger
            // pressed.
            Box(
                modifier = Modifier
                    .offset(menuOffset)
                    .size(0.dp)
            ) {
                val menuExp = menuExpanded.value
                // The dismiss action is remembered so that the same instance, bound to this row's
                // menuExpanded, is reused across recompositions.
                val menuDismiss = remember { DismissMenuAction(menuExpanded) }
                DropdownMenu(
                    expanded = menuExp,
                    onDismissRequest = menuDismiss,
                    containerColor = LocalAppColors.current.menuBg,
                    tonalElevation = 0.dp
                ) {
                    // invoke(this) passes the DropdownMenu's content scope to the menu items.
                    StyleProfileMenuContent(
                        viewModel,
                        profile,
                        { onViewGeneratedArticles(profile) },
                        menuExpanded,
                        colorPickerProfile
                    ).invoke(this)
                }
            }
        }
        // A start inset of 76dp is 16dp padding plus the 48dp avatar plus the 12dp spacer, so the
        // divider lines up with the text column.
        HorizontalDivider(modifier = Modifier.padding(start = 76.dp), thickness = 0.3.dp)
    }
}
