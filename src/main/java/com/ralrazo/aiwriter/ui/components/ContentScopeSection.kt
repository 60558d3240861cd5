/*
 * Renders a labeled picker over the six length options in ContentScopeOptions, each pairing a
 * display label with a tier value from -1 to 4. The composable holds only the menu's open/closed
 * flag. The chosen tier belongs to the caller: it is read from selectedScope and changed only
 * through onScopeChange, so the shown label updates once the caller passes the new value back.
 * While high tiers are locked, a side effect moves the caller back to tier 1, and menu clicks on
 * tiers 3 and 4 show a toast instead of selecting.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.util.ToastHelper

/** 生成篇幅选项：显示文本 to 档位值 */
val ContentScopeOptions = listOf(
    "微（300字左右）" to -1,
    "短（600字左右）" to 0,
    "标准（1000字左右）" to 1,
    "中（1500字左右）" to 2,
    "长（2500字左右）" to 3,
    "超（3000字以上）" to 4
)

/**
 * 生成篇幅选择区块（点击后下拉选择档位）。
 * - enabled 为 true 时区块才可点击展开下拉菜单
 * - isHighScopeLocked 为 true 时，档位值 >= 3 的选项置灰，点击时 Toast 提示升级会员；
 *   若当前已选此类档位，则自动回退到标准档
 */
@Composable
fun ContentScopeSection(
    selectedScope: Int,
    onScopeChange: (Int) -> Unit,
    enabled: Boolean,
    isHighScopeLocked: Boolean = false
) {
    // The context is captured during composition because the toast is shown from a click lambda,
    // where CompositionLocals cannot be read.
    val context = LocalContext.current

    // Keyed on both inputs so the check reruns when the lock turns on or the caller picks a new
    // tier. For example, locked with selectedScope 4 calls onScopeChange(1); once 1 comes back the
    // condition is false, so it does not repeat.
    LaunchedEffect(isHighScopeLocked, selectedScope) {
        if (isHighScopeLocked && selectedScope >= 3) {
            onScopeChange(1) // 1 = 标准档
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text("生成篇幅：", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

        // Remembered so the menu stays open across recompositions caused by selectedScope changes;
        // it starts closed.
        var expanded by remember { mutableStateOf(false) }
        // Maps the tier value to its list position. An unknown value such as 7 gives -1, which is
        // clamped to 0, so the first option (tier -1) is shown and highlighted instead of indexing
        // out of range.
        val selectedIndex = ContentScopeOptions.indexOfFirst { it.second == selectedScope }.coerceAtLeast(0)

        // weight(1f) gives this inner row the width left after the label.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The dropdown can be opened only while enabled is true; otherwise this box does not
            // respond to taps.
            Box(
                modifier = Modifier
                    .clickable(enabled = enabled) { expanded = true }
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        ContentScopeOptions[selectedIndex].first,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Icon(
                        Icons.Default.ArrowDropDown,
                        contentDescription = "展开",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Placed inside the Box so the menu anchors to the tapped text; its height is
                // capped at 280dp.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.heightIn(max = 280.dp),
                    containerColor = LocalAppColors.current.menuBg,
                    tonalElevation = 0.dp
                ) {
                    ContentScopeOptions.forEachIndexed { index, (label, value) ->
                        val isSelected = index == selectedIndex
                        // Tests the tier value, not the list index, so the lock follows values 3
                        // and 4 wherever they sit in the list.
                        val isOptionLocked = isHighScopeLocked && value >= 3 // 高档位被锁定
                        DropdownMenuItem(
                            text = {
                                val textColor = when {
                                    // The locked branch comes before selected, so a locked option
                                    // matching selectedScope is dimmed and not bold until the
                                    // fallback effect replaces it.
                                    isOptionLocked -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                                    isSelected -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                }
                                Text(
                                    label,
                                    color = textColor,
                                    fontWeight = if (isSelected && !isOptionLocked) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            },
                            onClick = {
                                if (isOptionLocked) {
                                    // The menu is left open after this toast so another option can
                                    // still be picked.
                                    ToastHelper.show(context, "需升级会员才能开启该功能")
                                } else {
                                    // This only reports the new value; the label changes after the
                                    // caller passes it back as selectedScope.
                                    onScopeChange(value)
                                    expanded = false
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
