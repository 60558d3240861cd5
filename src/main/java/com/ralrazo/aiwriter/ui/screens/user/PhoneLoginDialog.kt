/*
 * Shows a dialog where the user enters a phone number, requests an SMS code, and then logs in with
 * the phone and the code. Both buttons first call ensureTokenForBinding and stop with a toast if
 * it returns false; otherwise they go through RetrofitClient.safeApiCall and branch on the
 * NetworkResult. Remembered flags isSending and isSubmitting, plus a countdown, disable the
 * buttons so a second request cannot start while one is running. A successful login stores the
 * returned tokens and profile through TokenManager, may clear the previous user's data, and then
 * passes the trimmed phone and returned name to onSuccess.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.ralrazo.aiwriter.data.network.dto.PhoneLoginRequest
import com.ralrazo.aiwriter.data.network.dto.SmsSendRequest
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PhoneLoginDialog(
    onDismiss: () -> Unit,
    onSuccess: (phone: String, name: String?) -> Unit
) {
    val context = LocalContext.current
    // The coroutines launched from the button handlers live in this composition-bound scope, so
    // they are cancelled if the dialog leaves composition mid-request.
    val scope = rememberCoroutineScope()

    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means the send button is allowed.
    var countdown by remember { mutableIntStateOf(0) }
    var isSending by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Stays null until a send succeeds, which keeps the hint text hidden.
    var mockCodeHint by remember { mutableStateOf<String?>(null) }

    // Keyed on countdown, so each decrement restarts the effect. Starting from 60, it runs 60
    // times about one second apart and does nothing once the value reaches 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Outside taps and back presses are ignored while a login is in flight, matching the disabled
    // cancel button below.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("联系我们") },
        text = {
            Column {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    singleLine = true,
                    colors = dialogTextFieldColors()
                )

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        singleLine = true,
                        colors = dialogTextFieldColors()
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // The button is disabled during a send request and for the whole countdown
                    // that follows a successful send.
                    val canSend = countdown == 0 && !isSending
                    TextButton(
                        onClick = {
                            val p = phone.trim()
                            if (p.length != 11 || !p.all { it.isDigit() }) {
                                // Reached when the trimmed input is not exactly 11 characters or
                                // contains a non-digit. For example, the 10-digit "1380013800"
                                // ends here and no request is made.
                                ToastHelper.show(context, "请输入正确的手机号")
                                return@TextButton
                            }

                            isSending = true
                            mockCodeHint = null
                            scope.launch {
                                // isSending must be reset on this early exit, or the send button
                                // would stay disabled.
                                if (!ensureTokenForBinding(context)) {
                                    isSending = false
                                    ToastHelper.show(context, "认证状态异常，请稍后重试")
                                    return@launch
                                }

                                val result = RetrofitClient.safeApiCall {
                                    RetrofitClient.apiService.sendSmsCode(SmsSendRequest(p))
                                }
                                // This is cleared before branching so that error results re-enable
                                // the button at once, while success keeps it disabled through
                                // countdown.
                                isSending = false
                                when (result) {
                                    is NetworkResult.Success -> {
                                        // Starts the 60-second lockout that the LaunchedEffect
                                        // above counts down.
                                        countdown = 60
                                        // Puts the code field from the send response into the hint
                                        // text shown below the code row.
                                        mockCodeHint = "验证码已发送（联调）：${result.data.code}"
                                        ToastHelper.show(context, "验证码已发送")
                                    }
                                    is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
                                    is NetworkResult.ServerError -> ToastHelper.show(context, result.message)
                                }
                            }
                        },
                        enabled = canSend,
                        modifier = Modifier.height(56.dp)
                    ) {
                        // Shows the remaining seconds while counting down, for example 42s, and
                        // the request label at 0.
                        Text(if (countdown > 0) "重新发送(${countdown}s)" else "获取验证码", modifier = Modifier.offset(y = 4.dp))
                    }
                }

                mockCodeHint?.let { hint ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = hint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isSubmitting,
                onClick = {
                    val p = phone.trim()
                    val c = code.trim()
                    if (p.isBlank() || c.isBlank()) {
                        // The confirm path only requires both fields to be non-blank; the 11-digit
                        // check applies only to sending a code.
                        ToastHelper.show(context, "请输入手机号和验证码")
                        return@TextButton
                    }

                    isSubmitting = true
                    scope.launch {
                        if (!ensureTokenForBinding(context)) {
                            isSubmitting = false
                            ToastHelper.show(context, "认证状态异常，请稍后重试")
                            return@launch
                        }

                        // The device id travels with the phone and code in the login request.
                        val deviceId = TokenManager.getValidDeviceId(context)
                        val result = RetrofitClient.safeApiCall {
                            RetrofitClient.apiService.loginByPhone(PhoneLoginRequest(p, deviceId, c))
                        }
                        // Cleared on every result, so a failed login re-enables the confirm and
                        // cancel buttons.
                        isSubmitting = false
                        when (result) {
                            is NetworkResult.Success -> {
                                val data = result.data
                                // Auth is saved before any data clearing and before onSuccess
                                // runs, so later code sees the new tokens and profile.
                                TokenManager.saveAuth(
                                    data.accessToken,
                                    data.refreshToken,
                                    p,
                                    data.type,
                                    data.vtime,
                                    data.typeName,
                                    data.name
                                )

                                // Only an opType of 1 clears the stored business data and signals
                                // a user switch; any other value keeps the local data.
                                if (data.opType == 1) {
                                    UserDataCleaner.clearUserBusinessData(context)
                                    AppRepository.notifyUserSwitched()
                                }

                                ToastHelper.show(context, "登录成功")
                                // The dialog does not close itself; onSuccess receives the trimmed
                                // phone, and the caller decides what happens next.
                                onSuccess(p, data.name)
                            }
                            is NetworkResult.ClientError -> ToastHelper.show(context, result.message)
                            is NetworkResult.ServerError -> ToastHelper.show(context, result.message)
                        }
                    }
                }
            ) {
                Text("确认")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSubmitting
            ) {
                Text("取消")
            }
        }
    )
}
