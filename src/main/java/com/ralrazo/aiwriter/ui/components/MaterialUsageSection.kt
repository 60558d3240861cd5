/*
 * Draws a compact two-row control for the materials a writing request refers to. The first row
 * shows the count as a clickable label that opens a dropdown of material titles. It also holds an
 * add button and a small clickable gap, and both call the picker callback. The second row appears
 * only when the count is positive and picks a usage mode from a fixed table. The caller owns the
 * material menu's open state through expanded and its change callback, while the usage menu's open
 * state is kept locally, and enabled gates every click target.
 */
package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.aiwriter.data.model.Material
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

/**
 * Each entry is label, mode value passed to onUsageModeChange, and a short hint shown beside the
 * label; lookup matches on the value field, not on list position, so reordering entries does not
 * change which value each label sends.
 */
private val usageOptions = listOf(
    Triple("通用", 0, "作为素材，融入内容"),
    Triple("评论", 1, "为评论提供依据和观点"),
    Triple("营销", 2, "资料为据，提炼卖点"),
    Triple("公文", 3, "权威引用，忠于原意"),
    Triple("法律", 4, "事实为基，准确引法"),
    Triple("学术", 5, "参考文献为据，审慎立论")
)

/**
 * count and materials are independent inputs: count drives the label and whether the second row
 * exists, materials drives only the dropdown, so count 3 with an empty list shows a count of three
 * but a menu holding just the placeholder item.
 */
@Composable
fun MaterialUsageSection(
    materials: List<Material>,
    count: Int,
    expanded: Boolean,
    onMaterialDropdownExpandedChange: (Boolean) -> Unit,
    usageMode: Int,
    onUsageModeChange: (Int) -> Unit,
    onOpenMaterialPicker: () -> Unit,
    enabled: Boolean
) {
    // 第1行: 引用资料： 共N篇 ▼ + [+] 小按钮 + 后面一段可点击空白区（加大可选范围）
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Static caption; only the count label that follows is clickable for the material menu.
        Text(
            "引用资料：",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // 仅引用资料：“共N篇 ▼” 可直接点击展开素材列表
        Box(modifier = Modifier.clickable(enabled = enabled) { onMaterialDropdownExpandedChange(true) }.padding(horizontal = 10.dp, vertical = 3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A count of zero shows the "none" word instead of a number; count 3 renders as
                // 共3篇.
                Text(if (count == 0) "无" else "共${count}篇",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Icon(
                    Icons.Default.ArrowDropDown,
                    contentDescription = "展开",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Declared inside the clickable Box so the menu anchors under the count label; height
            // is capped at 280dp so a long title list scrolls instead of covering the screen.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { onMaterialDropdownExpandedChange(false) },
                modifier = Modifier.heightIn(max = 280.dp),
                containerColor = LocalAppColors.current.menuBg,
                tonalElevation = 0.dp
            ) {
                // With no materials a single placeholder item is shown, and clicking it asks the
                // caller to close the menu.
                if (materials.isEmpty()) {
                    DropdownMenuItem(
                        text = { Text("暂无资料") },
                        onClick = { onMaterialDropdownExpandedChange(false) }
                    )
                } else {
                    // Title rows have an empty onClick, so tapping one neither selects anything
                    // nor closes the menu; the list is read-only here and choosing materials goes
                    // through the picker callback.
                    materials.forEach { material ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    material.title,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            },
                            onClick = {}
                        )
                    }
                }
            }
        }
        // 加号按钮（紧凑）：打开资料选择弹窗（不影响点击 menu）
        IconButton(
            onClick = onOpenMaterialPicker,
            modifier = Modifier.size(24.dp),
            enabled = enabled
        ) {
            // Icon is drawn at 16dp inside a 24dp button to keep the row compact while leaving a
            // usable touch area.
            Icon(
                Icons.Default.Add,
                contentDescription = "选择公共资料",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // 按钮后面一小段空白也可点击，用于打开资料选择
        Box(modifier = Modifier.width(10.dp).height(24.dp).clickable(enabled = enabled) { onOpenMaterialPicker() })
    }
    // When count is zero or negative the usage row is not composed at all; the caller's usageMode
    // is left as it was, not reset.
    if (count > 0) {
        // 第2行: 资料用途 + ▼
        Spacer(modifier = Modifier.height(2.dp))  // 与上一行的距离
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "资料用途：",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // 让整个“通用 ▼”可点击，增大可选区域但不影响其他控件
            var usageExpanded by remember { mutableStateOf(false) }
            // indexOfFirst returns -1 for a mode not in the table, and coerceAtLeast turns that
            // into 0, so usageMode 9 displays and highlights the first option without reporting
            // any change to the caller.
            val usageIndex = usageOptions.indexOfFirst { it.second == usageMode }.coerceAtLeast(0)
            // clickable comes before padding in the chain, so the padded area around label, arrow
            // and hint is part of the touch target.
            Box(modifier = Modifier.clickable(enabled = enabled) { usageExpanded = true }.padding(horizontal = 10.dp, vertical = 3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(usageOptions[usageIndex].first,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "展开", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Hint for the current mode is shrunk to 10sp at half alpha and cut to one
                    // line with an ellipsis so it never wraps the row.
                    Text(usageOptions[usageIndex].third,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                // usageExpanded is remembered inside the count > 0 branch, so when the row leaves
                // composition the state is dropped and the menu comes back closed.
                DropdownMenu(
                    expanded = usageExpanded,
                    onDismissRequest = { usageExpanded = false },
                    modifier = Modifier.heightIn(max = 280.dp),
                    containerColor = LocalAppColors.current.menuBg,
                    tonalElevation = 0.dp
                ) {
                    // Destructures each entry; the index is compared with usageIndex to show the
                    // current mode bold in the primary color. A click reports the entry's value
                    // and closes the menu, but the shown selection only moves once the caller
                    // passes the new value back as usageMode.
                    usageOptions.forEachIndexed { i, (label, value, desc) ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(label,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (i == usageIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontWeight = if (i == usageIndex) FontWeight.Bold else FontWeight.Normal)
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(desc,
                                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis)
                                }
                            },
                            onClick = {
                                onUsageModeChange(value)
                                usageExpanded = false
                            }
                        )
                    }
                }
            }
        }
    }
}
