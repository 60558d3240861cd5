/*
 * Passes any positive userTick to the style view model's user-switch handler and logs it; other
 * values do nothing.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import com.ralrazo.aiwriter.ui.screens.styleprofile.StyleProfileViewModel

/**
 * 用户切换时重置风格页状态。
 * userTick 大于 0 时通知 ViewModel 用户已切换。
 */
internal fun userSwitchReset(
    userTick: Int,
    viewModel: StyleProfileViewModel
) {
    if (userTick > 0) {
        Log.d("AppNav", "用户切换：重置文风列表状态")
        viewModel.onUserSwitched(userTick)
    }
}
