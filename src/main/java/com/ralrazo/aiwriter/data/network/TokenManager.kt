/*
 * Keeps the app's login credentials in a private SharedPreferences file, while user type and type
 * name live only in memory. Tokens come either from phone-number register/login or from device-id
 * register-then-login. Every successful save writes the prefs, hands the access token to
 * RetrofitClient and clears the soft-reset flag. refreshAccessToken logs in again with the stored
 * phone or device id, and recoverInvalidSession serializes self-healing under a mutex, wiping
 * business data and credentials before re-authenticating by device id. init must run first: before
 * it, getters return empty or zero and writes fall through the null-safe chains.
 */
package com.ralrazo.aiwriter.data.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralrazo.aiwriter.data.network.dto.LoginRequest
import com.ralrazo.aiwriter.data.network.dto.RegisterRequest
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.DeviceIdProvider
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.ToastHelper
import com.ralrazo.aiwriter.util.UserDataCleaner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

object TokenManager {

    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_PHONE = "phone"
    private const val KEY_LOGIN_TIME = "login_time"
    private const val KEY_NAME = "name"
    private const val KEY_DEVICE_ID = "device_id"
    /**
     * Thirty days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, which overflows Int, so the
     * first factor is a Long literal and the whole product is computed in Long.
     */
    private const val TOKEN_VALIDITY_MS = 30L * 24 * 60 * 60 * 1000

    private const val KEY_USER_TYPE = "user_type"

    private const val KEY_VTIME = "vtime"

    private const val KEY_TYPE_NAME = "type_name"

    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Read by refreshAccessToken to resolve a device id; while it is null the device path of the
     * refresh returns Failure.
     */
    private var appContext: Context? = null

    // Token 刷新结果类型，区分认证无效（删除凭证）和临时故障（保留凭证）
    enum class RefreshResult {
        Success,
        AuthInvalid,  // 401 error_code=1002，凭证无效
        Failure       // 网络错误或其他失败
    }

    /**
     * Removing the legacy keys means user type and type name are never read back from disk; after
     * a process restart userType is 0 and typeName is empty until saveAuth, saveDeviceAuth or
     * updateMemberInfo sets them.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        // user_type/type_name 仅保存在内存中，清除 SP 中的残留字段
        prefs?.edit()
            ?.remove(KEY_USER_TYPE)
            ?.remove(KEY_TYPE_NAME)
            ?.apply()
    }

    /**
     * Empty string both before init and when no token was ever saved; callers test with isBlank.
     */
    val accessToken: String
        get() = prefs?.getString(KEY_ACCESS_TOKEN, "") ?: ""

    val refreshToken: String
        get() = prefs?.getString(KEY_REFRESH_TOKEN, "") ?: ""

    val phone: String
        get() = prefs?.getString(KEY_PHONE, "") ?: ""

    val name: String
        get() = prefs?.getString(KEY_NAME, "") ?: ""

    val deviceId: String
        get() = prefs?.getString(KEY_DEVICE_ID, "") ?: ""

    /**
     * 软重置标志（仅内存态，进程被杀后自动恢复为正常模式）
     * true 时跳过静默鉴权恢复
     */
    @Volatile private var sessionRecoveryFailed: Boolean = false
    /**
     * Set by suppressSessionRecovery or by a failed recoverInvalidSession, and cleared only by
     * saveAuth or saveDeviceAuth.
     */
    val isSessionRecoveryFailed: Boolean get() = sessionRecoveryFailed

    // 防并发 recovery 相关
    private val recoveryMutex = Mutex()

    /**
     * 获取有效的设备标识
     * 优先用缓存 deviceId，缓存为空或是无效占位串时
     * 重新调用 DeviceIdProvider 计算一遍并写回 SP。
     */
    suspend fun getValidDeviceId(context: Context): String {
        val cached = deviceId
        // A cached id is used only if it is non-blank and not flagged by DeviceIdProvider as an
        // invalid placeholder.
        if (cached.isNotBlank() && !DeviceIdProvider.isInvalidId(cached)) return cached
        val resolved = try {
            DeviceIdProvider.getDeviceId(context)
        } catch (e: Exception) {
            Log.w(TAG, "getValidDeviceId: 获取设备ID失败: ${e.message}")
            ""
        }
        // Writes back only a new non-blank value; a blank result is still returned, so every
        // caller must check for blank itself.
        if (resolved.isNotBlank() && resolved != cached) {
            prefs?.edit()?.putString(KEY_DEVICE_ID, resolved)?.apply()
            Log.i(TAG, "缓存 DID 无效或为空，已重算并更新: ${resolved.take(8)}...")
        }
        return resolved
    }

    @Volatile
    private var cachedUserType: Int = 0

    val userType: Int get() = cachedUserType

    val vtime: String get() = prefs?.getString(KEY_VTIME, "") ?: ""

    @Volatile
    private var cachedTypeName: String = ""

    val typeName: String get() = cachedTypeName

    val loginTime: Long
        get() = prefs?.getLong(KEY_LOGIN_TIME, 0L) ?: 0L

    /**
     * A purely local check with no network call. With a login at time T, it is true at T+29 days
     * and false from exactly T+30 days, because the comparison is strict; a missing or zero login
     * time counts as logged out.
     */
    fun isLoggedIn(): Boolean {
        if (accessToken.isBlank()) return false
        val savedTime = loginTime
        if (savedTime <= 0L) return false
        return (System.currentTimeMillis() - savedTime) < TOKEN_VALIDITY_MS
    }

    fun saveAuth(
        accessToken: String,
        refreshToken: String,
        phone: String,
        userType: Int = 0,
        vtime: String = "",
        typeName: String = "",
        name: String = ""
    ) {
        // Stamping the login time here restarts the 30-day window checked by isLoggedIn and marks
        // the moment recoverInvalidSession compares against.
        prefs?.edit()
            ?.putString(KEY_ACCESS_TOKEN, accessToken)
            ?.putString(KEY_REFRESH_TOKEN, refreshToken)
            ?.putString(KEY_PHONE, phone)
            ?.putString(KEY_NAME, name)
            ?.putString(KEY_VTIME, vtime)
            ?.putLong(KEY_LOGIN_TIME, System.currentTimeMillis())
            ?.apply()

        RetrofitClient.setAuthToken(accessToken)
        cachedUserType = userType
        cachedTypeName = typeName
        // 主动登录成功时重置软重置标志，解除"禁止静默恢复"状态
        sessionRecoveryFailed = false
        Log.d(TAG, "auth saved: phone=$phone, name=$name, userType=$userType, vtime=$vtime")
    }

    /**
     * The device id key is left in place so a later device re-auth can reuse it; the soft-reset
     * flag is not touched here.
     */
    fun clearAuth() {
        prefs?.edit()
            ?.remove(KEY_ACCESS_TOKEN)
            ?.remove(KEY_REFRESH_TOKEN)
            ?.remove(KEY_PHONE)
            ?.remove(KEY_NAME)
            ?.remove(KEY_LOGIN_TIME)
            ?.remove(KEY_VTIME)
            ?.apply()

        RetrofitClient.setAuthToken("")
        cachedUserType = 0
        cachedTypeName = ""
        Log.d(TAG, "auth cleared")
    }

    /**
     * 设置软重置标志，禁止本次进程内的静默鉴权恢复。
     * 进程被杀重启后标志自动清除，恢复正常静默鉴权。
     */
    fun suppressSessionRecovery() {
        sessionRecoveryFailed = true
        Log.d(TAG, "suppressSessionRecovery: 已抑制本进程内的会话自动恢复")
    }

    fun updateNickname(name: String) {
        // Unlike updateMemberInfo, this does not call AppRepository.notifyAuthChanged.
        prefs?.edit()?.putString(KEY_NAME, name)?.apply()
        Log.d(TAG, "nickname updated: name=$name")
    }

    fun updateMemberInfo(type: Int, typeName: String, vtime: String) {
        // Only vtime is persisted; type and typeName go to the in-memory caches.
        prefs?.edit()?.putString(KEY_VTIME, vtime)?.apply()
        cachedUserType = type
        cachedTypeName = typeName
        Log.d(TAG, "member info updated: userType=$type, typeName=$typeName, vtime=$vtime")
        AppRepository.notifyAuthChanged()
    }

    /**
     * 设备鉴权：使用 deviceId 向后端换取 Token
     * 流程：先尝试 register，失败则 login
     */
    suspend fun deviceAuth(deviceId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Register counts only with code 0 and non-null data; otherwise login is tried, and its
        // response is used whenever data is non-null. Any exception, HTTP errors included, becomes
        // Result.failure rather than propagating.
        try {
            val apiService = RetrofitClient.apiService
            val registerResp = apiService.register(RegisterRequest(tel = "", did = deviceId))
            if (registerResp.code == 0 && registerResp.data != null) {
                val data = registerResp.data
                saveDeviceAuth(data.accessToken, data.refreshToken, deviceId, data.type, data.vtime, data.typeName, data.name, isNewUser = data.isNewUser)
                Log.i(TAG, "deviceAuth register success: userId=${data.userId}")
                return@withContext Result.success(Unit)
            }

            Log.w(TAG, "device register returned code=${registerResp.code}, trying login")
            val loginResp = apiService.login(LoginRequest(tel = "", did = deviceId))
            val data = loginResp.data
            if (data == null) {
                throw IllegalStateException("设备登录响应 data 为空，code=${loginResp.code}")
            }
            saveDeviceAuth(data.accessToken, data.refreshToken, deviceId, data.type, data.vtime, data.typeName, data.name, isNewUser = data.isNewUser)
            Log.i(TAG, "deviceAuth login success")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "deviceAuth failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Mirrors saveAuth but stores the device id instead of the phone and leaves the phone key
     * unchanged. The sample hint is only ever switched on here, never off.
     */
    private fun saveDeviceAuth(accessToken: String, refreshToken: String, deviceId: String, userType: Int = 0, vtime: String = "", typeName: String = "", name: String = "", isNewUser: Boolean = false) {
        prefs?.edit()
            ?.putString(KEY_ACCESS_TOKEN, accessToken)
            ?.putString(KEY_REFRESH_TOKEN, refreshToken)
            ?.putString(KEY_DEVICE_ID, deviceId)
            ?.putString(KEY_NAME, name)
            ?.putString(KEY_VTIME, vtime)
            ?.putLong(KEY_LOGIN_TIME, System.currentTimeMillis())
            ?.apply()

        RetrofitClient.setAuthToken(accessToken)
        cachedUserType = userType
        cachedTypeName = typeName
        // 自动登录成功时重置软重置标志，允许后续静默恢复正常工作
        sessionRecoveryFailed = false
        // 新用户：开启示例提示
        if (isNewUser) {
            SettingsManager.newUserSampleHint = true
            Log.i(TAG, "device auth: new user registered, sample hint enabled")
        }
        Log.d(TAG, "device auth saved: deviceId=${deviceId.take(8)}..., userType=$userType")
    }

    /**
     * 手机号注册
     */
    suspend fun register(tel: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Sends only the phone number with no device id; the response is used whenever data is
        // non-null, regardless of code.
        try {
            val apiService = RetrofitClient.apiService
            val response = apiService.register(RegisterRequest(tel = tel))
            val data = response.data
            if (data == null) {
                throw IllegalStateException("注册响应 data 为空，code=${response.code}, message=${response.message}")
            }

            saveAuth(data.accessToken, data.refreshToken, tel, data.type, data.vtime, data.typeName, data.name)
            Log.i(TAG, "register success: userId=${data.userId}, phone=$tel")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "register failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 刷新 Token：优先使用手机号自动登录，无手机号时使用设备ID静默重新鉴权。
     *
     * 返回 [RefreshResult]，区分失败原因：
     * - [RefreshResult.Success]：刷新成功
     * - [RefreshResult.AuthInvalid]：HTTP 401 + error_code=1002（凭证无效）
     * - [RefreshResult.Failure]：网络错误或其他异常
     */
    suspend fun refreshAccessToken(): RefreshResult = withContext(Dispatchers.IO) {
        // A non-blank stored phone decides the path: the phone attempt's result is returned even
        // when it fails, and the device path is not tried.
        val tel = phone
        if (tel.isNotBlank()) {
            return@withContext try {
                val apiService = RetrofitClient.apiService
                val response = apiService.login(LoginRequest(tel = tel))
                val data = response.data
                if (data == null) {
                    throw IllegalStateException("登录响应 data 为空，code=${response.code}, message=${response.message}")
                }

                saveAuth(data.accessToken, data.refreshToken, tel, data.type, data.vtime, data.typeName, data.name)
                Log.i(TAG, "refreshAccessToken (phone) success")
                AppRepository.notifyAuthChanged()
                RefreshResult.Success
            } catch (e: Exception) {
                Log.e(TAG, "refreshAccessToken (phone) failed: ${e.message}", e)
                toRefreshResult(e)
            }
        }

        val ctx = appContext
        // getValidDeviceId never returns null, so the elvis only covers a missing context before
        // init.
        val did = (if (ctx != null) getValidDeviceId(ctx) else null) ?: ""
        if (did.isBlank()) {
            Log.w(TAG, "refreshAccessToken: no phone nor deviceId cached, cannot refresh")
            return@withContext RefreshResult.Failure
        }
        return@withContext try {
            val apiService = RetrofitClient.apiService
            val loginResp = apiService.login(LoginRequest(tel = "", did = did))
            val data = loginResp.data
            if (data == null) {
                throw IllegalStateException("设备登录响应 data 为空，code=${loginResp.code}, message=${loginResp.message}")
            }
            // Going through saveDeviceAuth means a refresh that reports a new user also turns on
            // the sample hint.
            saveDeviceAuth(data.accessToken, data.refreshToken, did, data.type, data.vtime, data.typeName, data.name, isNewUser = data.isNewUser)
            Log.i(TAG, "refreshAccessToken (device) success")
            AppRepository.notifyAuthChanged()
            RefreshResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "refreshAccessToken (device) failed: ${e.message}", e)
            toRefreshResult(e)
        }
    }

    /** 把刷新阶段的异常映射为 [RefreshResult]：HTTP 401 + error_code=1002 视为认证无效，其余视为失败。 */
    private fun toRefreshResult(e: Exception): RefreshResult {
        // Examples: a 401 whose error body parses to code 1002 gives AuthInvalid, while a 401 with
        // another code, a 500 or an IOException gives Failure. A failure reading the body passes
        // null to parseErrorCode.
        if (e is HttpException && e.code() == 401) {
            val errorBody = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
            if (RetrofitClient.parseErrorCode(errorBody) == 1002) {
                return RefreshResult.AuthInvalid
            }
        }
        return RefreshResult.Failure
    }

    /**
     * 静默设备重新鉴权：试用账号凭证失效时的自愈恢复。
     * 清空业务数据与登录凭证后，以 deviceId 向后端重新鉴权（register 失败再 login），拿到全新 token。
     */
    suspend fun recoverInvalidSession(context: Context): Boolean {
        // Captured before waiting on the mutex. If callers A and B both fail at t=100 and A
        // re-authenticates at t=150, B finds login time 150 > 100 on entry and returns true
        // without wiping the session again.
        val requestStartTime = System.currentTimeMillis()
        return recoveryMutex.withLock {
            // 进锁后检查登录时间戳：若比请求发起时更新，说明其他请求已完成恢复，直接放行
            if (loginTime > requestStartTime) {
                Log.i(TAG, "recoverInvalidSession: 其他请求已完成恢复，跳过")
                return@withLock true
            }
            // 本轮已判定无法恢复时不再尝试
            if (sessionRecoveryFailed) {
                Log.w(TAG, "recoverInvalidSession: 本轮已判定无法静默恢复，跳过")
                return@withLock false
            }
            // Reaching here means no newer login happened and the flag is clear, so a full wipe
            // and re-auth is attempted.
            try {
                // Resolved before the wipe so that a bad cached id can still be recomputed and
                // saved first.
                val did = getValidDeviceId(context)
                // 先清业务数据，再清登录态
                UserDataCleaner.clearUserBusinessData(context)
                // Clearing credentials after business data leaves no valid token for the old user
                // once the data is gone.
                clearAuth()
                // The flag makes every later call in this process return false immediately until
                // an explicit login succeeds.
                if (did.isBlank()) {
                    sessionRecoveryFailed = true
                    AppRepository.notifyUserSwitched(silentRecovery = true)
                    Log.w(TAG, "recoverInvalidSession: 无设备标识，无法静默重建")
                    return@withLock false
                }
                // Runs while still holding the mutex, so concurrent callers wait here and then
                // take the login-time shortcut.
                val success = deviceAuth(did).isSuccess
                if (success) {
                    Log.i(TAG, "recoverInvalidSession: 已静默重建试用账号并恢复登录态")
                } else {
                    sessionRecoveryFailed = true
                    Log.w(TAG, "recoverInvalidSession: 静默重建失败，登录态已清空")
                }
                // Listeners are notified on both success and failure, since the previous user's
                // data has already been cleared either way.
                AppRepository.notifyUserSwitched(silentRecovery = true)
                if (!success) {
                    // 恢复失败时在主线程提示用户重新登录
                    Handler(Looper.getMainLooper()).post {
                        // Posted to the main looper so the toast is shown on the main thread
                        // regardless of the dispatcher the caller is on.
                        ToastHelper.show(context, "登录状态已失效，请重新登录")
                    }
                }
                success
            } catch (e: Exception) {
                // An exception returns false without setting the flag, so a later call can try
                // again; depending on where it was thrown, credentials may already be cleared.
                Log.e(TAG, "recoverInvalidSession failed: ${e.message}", e)
                false
            }
        }
    }

    private const val TAG = "TokenManager"

}
