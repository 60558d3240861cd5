/*
 * Renders one row of the material list for the item at `index`: a thin divider, a row with an
 * optional checkbox and the title with its modified time, and an overlaid zero-size anchor that
 * holds a dropdown menu. The row's pointer handler gets two callbacks: one stores a position in
 * `dragEventPos`, the other sets `showDropMenu`. The anchor is offset by that stored position, so
 * the menu opens where it was recorded. Each menu action receives a callback that closes the menu
 * again.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.ui.components.TitleWithTimeRow
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.TimeUtils

import kotlin.math.roundToInt

@Composable
fun LazyItemScope.MaterialListItemContent(
    items: List<Material>,
    viewModel: MaterialViewModel,
    hapticFeedback: HapticFeedback,
    managementMode: Boolean,
    index: Int,
) {
    // `items[index]` throws if `index` is outside the list, so the caller must pass an index that
    // is valid for `items`.
    val mItem = items[index]
    // Focus is matched by id rather than by position, so the highlight stays with the item if the
    // list order changes.
    val isFocused = viewModel.focusedId == mItem.id
    // Selection is read from the view model on every composition, so the checkbox holds no state
    // of its own.
    val isChecked = viewModel.isSelected(mItem.id)
    
    // 菜单状态
    var showDropMenu by remember { mutableStateOf(false) }
    // The value starts at `Offset.Zero`, so until the handler reports a position the menu anchors
    // at the row's top-left corner. It is remembered without a key, so it persists for as long as
    // this composition slot does.
    var dragEventPos by remember { mutableStateOf(Offset.Zero) }

    // ---------- UI 渲染 ----------
    HorizontalDivider(
        thickness = 0.3.dp, 
        color = LocalAppColors.current.topBarDivider
    )
    
    // TopStart alignment places the zero-size anchor at the row's top-left corner instead of below
    // the row, and its offset is measured from there.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // The pointer handler is keyed on mItem and managementMode, so it restarts when this slot
        // shows a different item or item data, or the management mode changes.
        Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isFocused) Modifier.background(LocalAppColors.current.listItemSelectedBg)
                    else Modifier
                )
                .pointerInput(mItem, managementMode, MaterialItemPointerInput(hapticFeedback, viewModel, mItem, managementMode, dragEventPos = { dragEventPos = it }
                ) { showDropMenu = true }
                )
                    .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // In management mode the checkbox and its spacer are skipped, so the title column
            // starts at the row's padding edge.
            if (!managementMode) {
                // （任务勾选） 不属于管理模式 正常业务
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = MaterialCheckedChange(viewModel, mItem),
                    modifier = Modifier.size(24.dp).scale(0.75f),
                    enabled = true
                )
                // The spacer is added only together with the checkbox, so management mode leaves
                // no leftover gap.
                Spacer(modifier = Modifier.width(12.dp))
            }

            // `weight(1f)` lets the column take whatever width remains after the checkbox and
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The raw `mtime` is passed through `TimeUtils.formatSmartTime` before it is shown
                // beside the title.
                TitleWithTimeRow(
                    mItem.title,
                    TimeUtils.formatSmartTime(mItem.mtime),
                    fontWeight = FontWeight.Medium,
                    titleStyle = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // 浮层菜单，按记录的触点位置定位
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .offset {
                    // The position is rounded to whole pixels; for example, (120.6, 33.4) becomes
                    // (121, 33). The state is read inside the offset lambda, so a new position
                    // moves the anchor during layout.
                    IntOffset(
                        dragEventPos.x.roundToInt(),
                        dragEventPos.y.roundToInt()
                    )
                }
                .size(0.dp) // 占位布局，不影响列表高度
        ) {
            // The menu positions itself relative to the zero-size anchor, so it appears at the
            // stored position. Dismissing it only resets `showDropMenu`.
            DropdownMenu(
                expanded = showDropMenu,
                onDismissRequest = { showDropMenu = false },
                containerColor = LocalAppColors.current.menuBg,
                tonalElevation = 0.dp,
            ) {
                // The edit handler receives `onClose`, so it can close the menu itself after
                // handling the click.
                DropdownMenuItem(
                    text = { Text("编辑", style = MaterialTheme.typography.labelMedium) },
                    onClick = MaterialMenuEditClick(viewModel, mItem, onClose = { showDropMenu = false })
                )
                // The copy handler gets the same close callback, here passed as a trailing lambda.
                DropdownMenuItem(
                    text = { Text("复制", style = MaterialTheme.typography.labelMedium) },
                    onClick = MaterialMenuCopyClick(viewModel, mItem) { showDropMenu = false }
                )
                // The delete entry uses the theme's destructive text color, and its handler also
                // receives the close callback.
                DropdownMenuItem(
                    text = {
                        Text(
                            "删除",
                            color = LocalAppColors.current.textDestructive,
                            style = MaterialTheme.typography.labelMedium
                        )
                    },
                    onClick = MaterialMenuDeleteClick(viewModel, mItem) { showDropMenu = false }
                )
            }
        }
    }
}
