/*
 * Defines the bottom navigation tabs. Each tab has a label and a route, an icon given as a vector
 * or a drawable resource for each state, and its own icon scale and vertical offset.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.R

/**
 * An unset icon is a null vector or a drawable id of 0. The ordinal is used as the tab index, as
 * in returnToWorkbench.
 */
enum class BottomNavItem(
  val label: String,
  val selectedIcon: ImageVector? = null,
  val unselectedIcon: ImageVector? = null,
  val selectedDrawableRes: Int = 0,
  val unselectedDrawableRes: Int = 0,
  val route: String,
  val iconScale: Float = 1f,
  val iconOffsetY: Dp = 0.dp
) {
  AI_WRITING(
    label = "范文库",
    selectedDrawableRes = R.drawable.ic_library_filled,
    unselectedDrawableRes = R.drawable.ic_library_outline,
    route = Routes.STYLE_PROFILES,
    iconScale = 1.1f
  ),
  /**
   * The selected state uses a Material vector and the unselected state uses a drawable, so one tab
   * mixes both icon kinds.
   */
  RECENT_GENERATED(
    label = "工作台",
    selectedIcon = Icons.Filled.Dashboard,
    unselectedDrawableRes = R.drawable.ic_dashboard_outline,
    route = Routes.RECENT,
    iconScale = 1.1f
  ),
  ME(
    label = "我",
    selectedDrawableRes = R.drawable.ic_person_filled,
    unselectedDrawableRes = R.drawable.ic_person_outline,
    route = Routes.PROFILE
  )
}
