/*
 * Fetches the style list from the network for any positive profileTick, so a tick of zero or below
 * never triggers a fetch.
 */
package com.ralrazo.aiwriter.ui.navigation

import android.util.Log
import com.ralrazo.aiwriter.ui.screens.styleprofile.StyleProfileViewModel

/**
 * profileTick 刷新 — profileTick 大于 0 时从网络刷新风格列表。
 */
internal fun profileTickRefresh(
    profileTick: Int,
    viewModel: StyleProfileViewModel
) {
    if (profileTick > 0) {
        Log.d("AppNav", "profileTick=$profileTick 触发刷新风格列表")
        viewModel.fetchFromNetwork()
    }
}
