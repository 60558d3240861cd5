/*
 * Resets the workbench list state after a user switch.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel

/** 用户切换时同步 ViewModel 状态。 */
internal fun syncUserSwitch(
  userTick: Int,
  viewModel: RecentGeneratedViewModel
) {
  // Ticks of zero or below are ignored; positive ticks go to onUserSwitched.
  if (userTick <= 0) return
  Log.d("AppNav", "用户切换：重置工作台列表状态")
  viewModel.onUserSwitched(userTick)
}
