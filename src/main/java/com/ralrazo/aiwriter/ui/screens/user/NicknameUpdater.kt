/*
 * Submits the trimmed nickname through safeApiCall and handles the returned NetworkResult. Each
 * handled branch first resets the shared isSubmitting state. Success stores the server's name
 * locally, shows a toast and passes the name to onSuccess. Errors show only the message.
 */
package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.UpdateNameRequest
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * 昵称修改提交：请求结束后复位提交状态，并按结果提示与回调。
 */
class NicknameUpdater(
    private val context: Context,
    private val onSuccess: (String) -> Unit,
    private val trimmed: String,
    private val isSubmitting: MutableState<Boolean>
) {
    /**
     * Suspends for the network call, so it must run inside a coroutine.
     */
    suspend fun submit() {
        when (val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.updateName(UpdateNameRequest(trimmed))
        }) {
            is NetworkResult.Success -> {
                isSubmitting.value = false
                // The stored and reported name comes from the server response, not from the
                // trimmed input.
                val newName = result.data.name
                // The stored nickname is updated before onSuccess runs.
                TokenManager.updateNickname(newName)
                ToastHelper.show(context, "用户名修改成功")
                onSuccess(newName)
            }

            is NetworkResult.ClientError -> {
                // onSuccess is not called on client or server errors.
                isSubmitting.value = false
                ToastHelper.show(context, result.message)
            }

            is NetworkResult.ServerError -> {
                isSubmitting.value = false
                ToastHelper.show(context, result.message)
            }
        }
    }
}
