/*
 * Resolves a device identifier string on the IO dispatcher by trying three sources in turn: an
 * OAID from the DeviceID library's asynchronous callback, then the system ANDROID_ID, then the
 * library's GUID. getOaid turns the callback into a suspending call with a 5-second limit and maps
 * every error, timeout or rejected value to an empty string, so getDeviceId only has to test for
 * blankness. isInvalidId is the shared filter for both the OAID and the Android ID. The GUID is
 * returned without that check.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 设备标识提供器 - 获取唯一的设备标识符
 * 
 * 获取策略（按优先级）：
 * 1. OAID（匿名设备标识符）
 * 2. Android ID - Settings.Secure.ANDROID_ID
 * 3. GUID - 由 OAID 库生成的兜底 ID
 */
object DeviceIdProvider {

    private const val TAG = "DeviceIdProvider"

    /** OAID 获取超时时间（毫秒） */
    private const val OAID_TIMEOUT_MS = 5000L

    /**
     * 获取设备标识（异步）
     * 优先使用 OAID，失败时降级到 Android ID，Android ID 无效时启用 GUID 兜底
     */
    suspend fun getDeviceId(context: Context): String = withContext(Dispatchers.IO) {
        // 1. 优先尝试 OAID
        val oaid = getOaid(context)
        // A blank value here stands for a callback error, a timeout, an exception, or an OAID
        // already rejected as low entropy inside the callback.
        if (oaid.isNotBlank()) {
            Log.d(TAG, "使用 OAID: ${oaid.take(8)}...")
            return@withContext oaid
        }

        // 2. 降级到 Android ID
        val androidId = getAndroidId(context)
        // An ID such as "0000000000000000" has one distinct character, so isInvalidId rejects it
        // and control falls through to the GUID step.
        if (androidId.isNotBlank() && !isInvalidId(androidId)) {
            Log.d(TAG, "OAID 不可用，降级使用 Android ID: ${androidId.take(8)}...")
            return@withContext androidId
        }

        // 3. Android ID 无效，启用 GUID 兜底
        if (androidId.isNotBlank()) {
            Log.w(TAG, "Android ID 无效（低信息熵），启用 GUID 兜底")
        } else {
            Log.w(TAG, "Android ID 为空，启用 GUID 兜底")
        }

        // 4. 使用 OAID 库内置的 GUID 生成能力
        val guid = com.github.gzuliyujiang.oaid.DeviceID.getGUID(context.applicationContext)
        Log.d(TAG, "使用 GUID 兜底: ${guid.take(8)}...")
        guid
    }

    /**
     * 获取 OAID
     * 
     * @return OAID 字符串，失败、超时或 OAID 无效时返回空字符串
     */
    private suspend fun getOaid(context: Context): String = withContext(Dispatchers.IO) {
        try {
            // If the callback never fires, the block yields null after 5000 ms and the elvis
            // branch returns "", so the fallback chain is not stalled indefinitely.
            withTimeoutOrNull(OAID_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    try {
                        // 通过 DeviceID.getOAID() 异步回调获取
                        DeviceID.getOAID(context.applicationContext, object : IGetter {
                            // Rejected and empty results resume with "" rather than failing, so
                            // the caller handles them the same way as an error.
                            override fun onOAIDGetComplete(result: String) {
                                // 检查是否为无效 OAID（全零、重复字符等低信息熵）
                                if (result.isNotBlank() && !isInvalidId(result)) {
                                    Log.d(TAG, "OAID 获取成功: ${result.take(8)}...")
                                    continuation.resume(result)
                                } else if (result.isNotBlank()) {
                                    Log.w(TAG, "OAID 无效（低信息熵），降级到 Android ID")
                                    continuation.resume("")
                                } else {
                                    Log.w(TAG, "OAID 回调返回空字符串")
                                    continuation.resume("")
                                }
                            }

                            override fun onOAIDGetError(error: Exception) {
                                Log.w(TAG, "OAID 获取失败: ${error.message}")
                                continuation.resume("")
                            }
                        })

                        // The handler only logs; it does not stop the library's pending request.
                        continuation.invokeOnCancellation {
                            Log.d(TAG, "OAID 请求被取消")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "OAID 调用异常: ${e.message}")
                        // Resuming here when getOAID throws synchronously ends the wait at once
                        // instead of waiting out the full timeout.
                        continuation.resume("")
                    }
                }
            } ?: run {
                Log.w(TAG, "OAID 获取超时（${OAID_TIMEOUT_MS}ms），降级到 Android ID")
                ""
            }
        } catch (e: Exception) {
            Log.w(TAG, "OAID 获取异常: ${e.message}")
            ""
        }
    }

    /**
     * 获取 Android ID
     * 用于 OAID 不可用时的降级方案
     * 
     * @return Android ID 字符串，失败时返回空字符串
     */
    private fun getAndroidId(context: Context): String {
        return try {
            // A null from getString becomes "", which the caller treats like a failed lookup.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "获取 Android ID 失败: ${e.message}")
            ""
        }
    }

    /**
     * 检查 ID 是否无效（低信息熵）
     * 
     * 无效 ID 的特征：
     * - 全零：0000000000000000
     * - 全相同字符：aaaaaaaa
     * - 仅有两种不同字符：ababab
     * - 空字符串或纯符号
     */
    internal fun isInvalidId(id: String): Boolean {
        // 移除非字母数字字符进行检查
        val cleaned = id.filter { it.isLetterOrDigit() }
        // This covers both "" and strings made only of symbols, such as "--::".
        if (cleaned.isEmpty()) return true

        // 检查不同字符种类，少于等于2种则无效
        val uniqueChars = cleaned.toSet().size
        // Worked example: "ababab" gives the set {a, b} of size 2, so it is invalid, while
        // "abc123" gives 6 and is valid; case matters, so "Aa" counts as two characters.
        return uniqueChars <= 2
    }
}
