package com.ralrazo.aiwriter.ui.screens.user

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.CancelAccountRequest
import com.ralrazo.aiwriter.data.network.dto.SmsSendRequest
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.ChevronBackIcon
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner
import kotlinx.coroutines.launch

/**
 * 账号设置：退出登录、注销账户（短信验证码）。
 */
@Composable
fun AccountSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoggingOut = remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showCancel by remember { mutableStateOf(false) }
    val phone = TokenManager.phone

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp, 40.dp)) { ChevronBackIcon() }
            Text("账号设置", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 14.dp))
        }
        HorizontalDivider()
        Column(modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(
                text = "手机号 ${phone.ifBlank { "未绑定" }}",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 14.dp)
            )
            Text(
                text = "退出登录",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isLoggingOut.value) { showLogout = true }
                    .padding(vertical = 14.dp)
            )
            if (phone.isNotBlank()) {
                Text(
                    text = "注销账户",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showCancel = true }
                        .padding(vertical = 14.dp)
                )
            }
        }
    }

    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = { Text("退出登录") },
            text = { Text("确定要退出登录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    isLoggingOut.value = true
                    scope.launch { logoutAndClearSession(context, isLoggingOut) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showLogout = false }) { Text("取消") } }
        )
    }

    if (showCancel) {
        var code by remember { mutableStateOf("") }
        var codeHint by remember { mutableStateOf<String?>(null) }
        val isSubmitting = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!isSubmitting.value) showCancel = false },
            title = { Text("注销账户") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("验证码") },
                            singleLine = true,
                            colors = dialogTextFieldColors()
                        )
                        TextButton(onClick = {
                            scope.launch {
                                when (val result = RetrofitClient.safeApiCall {
                                    RetrofitClient.apiService.sendSmsCode(SmsSendRequest(phone))
                                }) {
                                    is NetworkResult.Success -> {
                                        codeHint = "验证码已发送（联调）：${result.data.code}"
                                        ToastHelper.show(context, "验证码已发送")
                                    }
                                    is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
                                    is NetworkResult.ServerError -> ToastHelper.show(context, result.message)
                                }
                            }
                        }) { Text("获取验证码") }
                    }
                    codeHint?.let { hint ->
                        Spacer(Modifier.height(8.dp))
                        Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isSubmitting.value,
                    onClick = {
                        val trimmedCode = code.trim()
                        if (trimmedCode.isBlank()) return@TextButton
                        isSubmitting.value = true
                        scope.launch {
                            cancelAccountAndClearSession(context, {
                                showCancel = false
                                onBack()
                            }, trimmedCode, isSubmitting)
                        }
                    }
                ) { Text("确定", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showCancel = false }, enabled = !isSubmitting.value) { Text("取消") }
            }
        )
    }
}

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
