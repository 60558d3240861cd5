package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.CancelAccountRequest
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner

private suspend fun cancelAccountAndClearSession(
    context: Context,
    onCancelled: () -> Unit,
    trimmedCode: String,
    isSubmitting: MutableState<Boolean>
) {
    // Nothing local is cleared unless cancellation succeeds; errors only show a toast.
    val result = RetrofitClient.safeApiCall {
        RetrofitClient.apiService.cancelAccount(CancelAccountRequest(trimmedCode))
    }
    isSubmitting.value = false

    when (result) {
        is NetworkResult.Success -> {
            // Suppressed before clearAuth so clearing the token runs with session recovery already
            // off.
            TokenManager.suppressSessionRecovery()
            UserDataCleaner.clearUserBusinessData(context)
            TokenManager.clearAuth()
            ToastHelper.show(context, "账户已注销")
            // Called last, after local data and auth are gone.
            onCancelled()
        }
        is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
        is NetworkResult.ServerError -> ToastHelper.show(context, result.message)
    }
}
