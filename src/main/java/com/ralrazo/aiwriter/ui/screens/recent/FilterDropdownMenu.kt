/*
 * Shows the recent-generated screen's filter choices as a focusable popup hanging from the end of
 * its anchor, with a small pointer triangle above a rounded menu body. Every row reports to
 * RecentGeneratedViewModel: filter rows pass the value at the same index to applyFilter, and two
 * fixed rows open the recently browsed dialog or the title search bar, each also calling
 * dismissFilterMenu. The pointer is drawn twice in step, filled by a Canvas and outlined with the
 * body by a drawBehind path. The same dp constants drive a layout callback that reports where the
 * pointer crosses a given height in anchor coordinates, so all three places must keep equal
 * values.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.DarkBrandBlue

/**
 * The popup stays on screen for as long as this function is called. Back presses and outside taps
 * only call dismissFilterMenu, so the view model state behind the caller decides when it goes
 * away. anchorWidth and anchorY are in the anchor's pixel space and feed the (left, right) span
 * sent to onTriangleIntersectChanged.
 */
@Composable
fun FilterDropdownMenu(
    viewModel: RecentGeneratedViewModel,
    anchorX: Float,
    anchorWidth: Float,
    anchorY: Float,
    onTriangleIntersectChanged: (Float, Float) -> Unit
) {
    val density = LocalDensity.current
    // The popup's end edge sits 5dp inside the anchor's end and its top 1dp above the anchor's
    // top, because negative offsets move it left and up.
    val menuEndOffsetDp = (-5).dp
    val menuTopOffsetDp = (-1).dp
    // These float pixel copies are used only in the layout callback, to turn popup-local x and y
    // into anchor coordinates. The Popup offset itself uses whole pixels from roundToPx.
    val menuEndOffsetPx = with(density) { menuEndOffsetDp.toPx() }
    val menuTopOffsetPx = with(density) { menuTopOffsetDp.toPx() }

    // focusable lets the popup receive back presses and outside clicks, and onDismissRequest only
    // forwards them to the view model.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(
            with(density) { menuEndOffsetDp.roundToPx() },
            with(density) { menuTopOffsetDp.roundToPx() }
        ),
        onDismissRequest = { viewModel.dismissFilterMenu() },
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // wrapContentSize keeps the Box exactly as large as the pointer plus the menu body, so
        // size.width in the callback and in drawBehind is the full menu width.
        Box(modifier = Modifier
            .wrapContentSize()
            .onGloballyPositioned { coords ->
                with(density) {
                    val popupW = coords.size.width.toFloat()
                    val triHalfMax = 7.dp.toPx()
                    val triHalfMin = 1.dp.toPx()
                    val triWidth = 15.dp.toPx()
                    val triStroke = 1.dp.toPx()
                    val edgePadding = 16.dp.toPx()
                    // With TopEnd alignment the popup's right edge lands at anchorWidth plus the
                    // end offset, so its left edge is that minus the popup width. For example, an
                    // anchor of 300px, an offset of -10px and a popup of 200px give 90px.
                    val popupLeftX = anchorWidth + menuEndOffsetPx - popupW
                    // This is the right end of the pointer's base in popup-local x, because the
                    // Canvas has 16dp end padding and the Column aligns End.
                    val popupRightX = popupW - edgePadding
                    val maxLeft = popupRightX - triWidth
                    // Converts anchorY to a depth below the popup top, where subtracting the
                    // negative offset adds 1dp, then clamps it to the pointer's 7dp height.
                    val dy = (anchorY - menuTopOffsetPx).coerceIn(0f, triHalfMax)
                    // Interpolates linearly by depth: up to 1dp the weight is 1, which is the 2dp
                    // rounded tip, and at 7dp it is 0, which is the full 15dp base. For example, a
                    // depth of 4dp gives (7−4)/(7−1) = 0.5.
                    val weight = if (dy <= triHalfMin) 1f else ((triHalfMax - dy) / (triHalfMax - triHalfMin)).coerceIn(0f, 1f)
                    // Gives how far each crossing point sits inside the base ends. At weight 1 it
                    // is 6.5dp, leaving tipX ±1dp, which matches where the tip curve starts and
                    // ends. At weight 0.5 it is 3.25dp, so the span is 15 − 6.5 = 8.5dp wide.
                    val offset = (triWidth / 2f - triStroke) * weight
                    val rightX = popupRightX - offset
                    // Both ends are shifted by popupLeftX into anchor coordinates. This runs on
                    // every layout pass, including when the popup width changes with the labels.
                    onTriangleIntersectChanged(maxLeft + offset + popupLeftX, popupLeftX + rightX)
                }
            }
            .drawBehind {
                // These values must match the Canvas size (15×7dp), its 16dp end padding and the
                // Surface's 4dp corner radius, or the outline will not trace the filled shapes.
                val triHalfMax = 7.dp.toPx()
                val triWidth = 15.dp.toPx()
                val triStroke = 1.dp.toPx()
                val edgePadding = 16.dp.toPx()
                val cornerRadius = 4.dp.toPx()
                val strokeWidth = 1.dp.toPx()
                val popupRightX = size.width - edgePadding
                val popupLeftX = popupRightX - triWidth
                val tipX = popupLeftX + triWidth / 2f
                // The body's top edge sits at the pointer's height because the Surface follows the
                // Canvas in the Column with no gap.
                val bodyTop = triHalfMax
                // arcTo takes the oval's bounding box, so a corner of radius r needs a square of
                // side 2r.
                val corner = 2 * cornerRadius

                val path = Path()

                // 外层描边路径：尖头(圆弧过渡) + 右上圆角 + 底部 + 左上圆角 + 回到尖头
                path.moveTo(tipX - triStroke, triStroke)
                // Draws the same rounded tip as the filled Canvas triangle, with ends 1dp either
                // side of the centre at y = 1dp and the control point at the very top.
                path.quadraticBezierTo(tipX, 0f, tipX + triStroke, triStroke)

                // 尖头右侧斜线落到菜单上边，再沿上边到右上圆角
                path.lineTo(popupRightX, bodyTop)
                path.lineTo(size.width - cornerRadius, bodyTop)
                // With y pointing down, 270° is the top of the oval and a 90° sweep ends at its
                // right side. forceMoveTo false joins the arc to the current point instead of
                // starting a new contour.
                path.arcTo(
                    Rect(size.width - corner, bodyTop, size.width, bodyTop + corner),
                    270f, 90f, false
                )
                path.lineTo(size.width, size.height - cornerRadius)

                // 右下角圆角
                path.arcTo(
                    Rect(size.width - corner, size.height - corner, size.width, size.height),
                    0f, 90f, false
                )
                path.lineTo(cornerRadius, size.height)

                // 左下角圆角
                path.arcTo(
                    Rect(0f, size.height - corner, corner, size.height),
                    90f, 90f, false
                )
                path.lineTo(0f, bodyTop + cornerRadius)

                // 左上角圆角
                path.arcTo(
                    Rect(0f, bodyTop, corner, bodyTop + corner),
                    180f, 90f, false
                )
                path.lineTo(popupLeftX, bodyTop)

                // 尖头左侧斜线：回到起点
                path.lineTo(tipX - triStroke, triStroke)

                // Only strokes the path. It is drawn behind the content, so the filled Canvas and
                // Surface paint over the inner side of the 1dp line.
                drawPath(
                    path = path,
                    color = Color.Gray.copy(alpha = 0.35f),
                    style = Stroke(width = strokeWidth)
                )
            }) {
            // Read here so the Canvas pointer uses the same fill color as the Surface, and the two
            // read as one shape.
            val menuBg = LocalAppColors.current.filterMenuBg

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // 菜单顶部的小三角
                Canvas(
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .size(width = 15.dp, height = 7.dp)
                ) {
                    // Draws a triangle whose base runs along the Canvas bottom and whose apex is
                    // rounded. half sets how far from the centre the curve begins on each side.
                    val w = size.width
                    val h = size.height
                    val half = 1.dp.toPx()
                    val cpYTop = 1.dp.toPx()
                    val path = Path().apply {
                        moveTo(0f, h)
                        lineTo(w / 2f - half, cpYTop)
                        quadraticBezierTo(w / 2f, 0f, w / 2f + half, cpYTop)
                        lineTo(w, h)
                        close()
                    }
                    drawPath(path = path, color = menuBg)
                }

                // 菜单主体
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = LocalAppColors.current.filterMenuBg,
                    contentColor = Color.White,
                    shadowElevation = 0.dp
                ) {
                    // IntrinsicSize.Max makes the column as wide as its widest row, capped at
                    // 168dp. Rows use fillMaxWidth, so every click area spans that width, and long
                    // labels ellipsize.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 168.dp)
                            .width(IntrinsicSize.Max),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // filterMenuLabels and filterMenuValues are read by the same index, so
                        // their order must match and there must be at least as many values as
                        // labels.
                        viewModel.filterMenuLabels.forEachIndexed { index, label ->
                            val highlightFilter = !viewModel.isTitleSearchActive && index == viewModel.currentFilterIndex
                            // A filter row is highlighted only while title search is off and its
                            // index equals currentFilterIndex. Otherwise every row stays plain
                            // white.
                            val textColor = if (highlightFilter) DarkBrandBlue else Color.White

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Applies the chosen filter before asking the view model
                                        // to close the menu.
                                        viewModel.applyFilter(viewModel.filterMenuValues[index])
                                        viewModel.dismissFilterMenu()
                                    }
                                    .padding(start = 12.dp, top = 14.dp, end = 20.dp, bottom = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier.size(20.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Icons are chosen by position, not by label. Row 0 gets an
                                    // empty 20dp slot that keeps its text aligned, row 1 gets a
                                    // drawable, and every later row gets the EditNote icon.
                                    when (index) {
                                        0 -> Unit
                                        1 -> Icon(
                                            painter = painterResource(R.drawable.ic_library_outline),
                                            contentDescription = label,
                                            modifier = Modifier.size(18.dp),
                                            tint = textColor
                                        )

                                        else -> Icon(
                                            imageVector = Icons.Outlined.EditNote,
                                            contentDescription = label,
                                            modifier = Modifier.size(20.dp),
                                            tint = textColor
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = label,
                                    modifier = Modifier,
                                    color = textColor,
                                    fontWeight = if (highlightFilter) FontWeight.Bold else FontWeight.Normal,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            // 仅在第一项后添加一条分割线
                            if (index == 0) {
                                HorizontalDivider(thickness = 0.75.dp, color = Color.White.copy(alpha = 0.12f))
                            }
                        }
                        // 附加项：最近浏览
                        HorizontalDivider(thickness = 0.75.dp, color = Color.White.copy(alpha = 0.12f))
                        // Unlike the filter rows, this fixed row is never highlighted and always
                        // uses white text and a white icon. It closes the menu and then calls
                        // openRecentlyBrowsedDialog.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    viewModel.dismissFilterMenu()
                                    viewModel.openRecentlyBrowsedDialog()
                                }
                                .padding(start = 12.dp, top = 14.dp, end = 20.dp, bottom = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Outlined.History,
                                    contentDescription = "最近浏览",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "最近浏览...",
                                modifier = Modifier,
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // This row has no divider above it. Like the previous row, it dismisses
                        // the menu and then asks the view model to open the title search bar.
                        // While that search is active, the filter highlight above is turned off.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    viewModel.dismissFilterMenu()
                                    viewModel.openTitleSearchBar()
                                }
                                .padding(start = 12.dp, top = 14.dp, end = 20.dp, bottom = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Outlined.Search,
                                    contentDescription = "搜索文章",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "搜索文章",
                                modifier = Modifier,
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

            }
        }
    }
}
