package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner

private suspend fun logoutAndClearSession(
    context: Context,
    isLoggingOut: MutableState<Boolean>
) {
    // Local data is cleared only when the server confirms logout; on error the session stays
    // intact.
    val result = RetrofitClient.safeApiCall {
        RetrofitClient.apiService.logout()
    }
    // Reset before branching so the flag clears on every outcome.
    isLoggingOut.value = false

    when (result) {
        is NetworkResult.Success -> {
            // 清理用户业务数据
            UserDataCleaner.clearUserBusinessData(context)

            TokenManager.clearAuth()
            
            // 退出后获取设备 ID 并重新进行设备认证
            val deviceId = TokenManager.getValidDeviceId(context)
            // Device re-auth is skipped without an ID, and its failure is only logged; logout
            // still completes.
            if (deviceId.isNotBlank()) {
                val deviceAuthResult = TokenManager.deviceAuth(deviceId)
                Log.d("AccountSettings", "退出后设备认证: success=${deviceAuthResult.isSuccess}")
            }
            
            // 通知 Repository 用户已切换
            AppRepository.notifyUserSwitched()
            ToastHelper.show(context, "已退出登录")
        }
        is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
        is NetworkResult.ServerError -> ToastHelper.show(context, result.message)
    }
}
