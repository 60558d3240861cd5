/*
 * Asks the server to log out; client or server errors re-enable the UI and show the message, while
 * success wipes user data and auth, resets agreement acceptance and closes the app's task stack.
 */
package com.ralrazo.aiwriter.ui.screens.user

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner

/**
 * isRevoking is reset only on the error paths; on success the activities are finished instead, so
 * the flag stays set.
 */
internal suspend fun revokeSession(context: Context, isRevoking: MutableState<Boolean>) {
    val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.logout() }
    when (result) {
        is NetworkResult.Success -> {
            // Runs before the data wipe and clearAuth below, so suppression is in place while they
            // execute.
            TokenManager.suppressSessionRecovery()
            UserDataCleaner.clearUserBusinessData(context)
        }
        is NetworkResult.ClientError -> {
            isRevoking.value = false
            ToastHelper.show(context, result.message)
            return
        }
        is NetworkResult.ServerError -> {
            isRevoking.value = false
            ToastHelper.show(context, result.message)
            return
        }
    }
    TokenManager.clearAuth()
    SettingsManager.agreementAccepted = false
    ToastHelper.show(context, "已退出登录")
    (context as? Activity)?.finishAffinity()
}
