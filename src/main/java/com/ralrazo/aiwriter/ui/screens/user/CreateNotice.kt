/*
 * Builds a notice-creation request from Compose state, sends it through RetrofitClient.safeApiCall
 * and reports the outcome with toasts. It calls onCreated only on success. Other exceptions become
 * a failure toast, while cancellation is rethrown. isCreating is cleared in finally on every exit.
 */
package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.data.network.dto.NoticeCreateRequest
import java.util.concurrent.CancellationException

internal suspend fun createNotice(
    expireTimeStr: String?,
    context: Context,
    onCreated: () -> Unit,
    title: MutableState<String>,
    content: MutableState<String>,
    targetUser: MutableIntState,
    isCreating: MutableState<Boolean>
) {
    try {
        // Title and content are trimmed before sending. A null expireTimeStr makes the !! throw,
        // and the generic catch below turns that into a failure toast.
        val request = NoticeCreateRequest(
            title = title.value.trim(),
            content = content.value.trim(),
            targetUser = targetUser.intValue,
            expireTime = expireTimeStr!!
        )
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.createNotice(request) }
        // Server errors flagged as network errors get a fixed message instead of result.message.
        when (result) {
            is NetworkResult.Success -> {
                ToastHelper.show(context, "消息已创建")
                onCreated()
            }
            is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
            is NetworkResult.ServerError -> ToastHelper.show(context, if (result.isNetworkError) "网络异常" else result.message)
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being shown as a failure
        throw e
    } catch (e: Exception) {
        ToastHelper.show(context, "创建失败: ${e.message}")
    } finally {
        isCreating.value = false
    }
}
