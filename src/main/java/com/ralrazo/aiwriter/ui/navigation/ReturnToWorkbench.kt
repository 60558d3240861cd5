/*
 * When shared content is waiting, goes back to the top-level screen and selects the workbench tab.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

/**
 * 外部分享带入内容时，回到主界面顶层并切换到工作台 Tab。
 */
internal fun returnToWorkbench(
  pendingShareUrl: String?,
  pendingImportContent: String?,
  navController: NavHostController,
  selectedTabIndex: MutableIntState
) {
  // A pending URL or pending import content triggers this; when both are null, nothing changes.
  if (pendingShareUrl != null || pendingImportContent != null) {
    Log.d("AppNav", "外部分享内容：回到顶层并切换到工作台 Tab")
    // Passing inclusive = false keeps style_profiles on the stack as the root.
    navController.popBackStack(Routes.STYLE_PROFILES, inclusive = false)
    // Uses the enum ordinal, so reordering BottomNavItem changes which tab is selected here.
    selectedTabIndex.intValue = BottomNavItem.RECENT_GENERATED.ordinal
  }
}
