package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ToastHelper
import java.util.concurrent.CancellationException

/**
 * 刷新会员信息
 * @param context 应用上下文, 用于显示Toast提示
 * @param isRefreshing 刷新状态
 */
private suspend fun refreshMemberInfo(context: Context, isRefreshing: MutableState<Boolean>) {
    isRefreshing.value = true
    try {
        when (val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getMemberInfo()
        }) {
            is NetworkResult.Success -> {
                val member = result.data
                TokenManager.updateMemberInfo(member.type, member.typeName, member.vtime)
                // A null quota leaves the cached quota values unchanged.
                member.quota?.let { quota ->
                    AppRepository.updateCachedQuotaStatus(quota.status)
                    AppRepository.updateCachedUsagePercent(quota.usagePercent)
                }
            }
            else -> {
                ToastHelper.show(context, "刷新失败，请稍后重试")
            }
        }
    } catch (e: CancellationException) {
        // Rethrow cancellation so the coroutine actually stops; otherwise the generic catch below
        // would swallow it and show a failure toast.
        throw e
    } catch (e: Exception) {
        ToastHelper.show(context, "刷新失败，请稍后重试")
    } finally {
        // Runs on every exit, including cancellation, so the refreshing flag is always cleared.
        isRefreshing.value = false
    }
}
