/*
 * Runs TokenManager.deviceAuth with the id from getValidDeviceId, logging any exception instead of
 * passing it to the caller.
 */
package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import android.util.Log
import com.ralrazo.aiwriter.data.network.TokenManager

/**
 * 设备重新认证
 */
private suspend fun reauthenticateDeviceRetry(context: Context) {
    try {
        val deviceId = TokenManager.getValidDeviceId(context)
        // A blank id skips authentication silently, and nothing is logged.
        if (deviceId.isNotBlank()) {
            TokenManager.deviceAuth(deviceId)
        }
    } catch (e: Exception) {
        Log.e("UserScreen", "重新认证失败: ${e.message}")
    }
}
