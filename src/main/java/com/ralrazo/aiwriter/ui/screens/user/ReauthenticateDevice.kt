package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import android.util.Log
import com.ralrazo.aiwriter.data.network.TokenManager

/**
 * 尝试重新认证设备
 * 获取有效的设备ID, 然后执行设备认证
 */
private suspend fun reauthenticateDevice(context: Context) {
    try {
        val deviceId = TokenManager.getValidDeviceId(context)
        // A blank ID skips deviceAuth silently, without raising an error.
        if (deviceId.isNotBlank()) {
            TokenManager.deviceAuth(deviceId)
        }
    } catch (e: Exception) {
        // Failures are only logged, so the caller never sees an exception.
        Log.e("UserScreen", "重新认证失败: ${e.message}")
    }
}
