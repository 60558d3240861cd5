/*
 * Builds the shared OkHttp and Retrofit stack for API calls and turns each call's outcome into a
 * NetworkResult. authInterceptor adds a bearer token to every request except register, preferring
 * authToken over TokenManager.accessToken. On a 401, tokenAuthenticator first tries a refresh,
 * then either silent account recovery or device authentication, and retries the request once with
 * the new token. Call init before any request so the recovery branches have a Context. The
 * Retrofit instance is cached and rebuilt when ApiConfig.baseUrl changes or after rebuild(), while
 * all instances share one OkHttpClient.
 */
package com.ralrazo.aiwriter.data.network

import android.content.Context
import android.util.Log

import com.ralrazo.aiwriter.data.network.dto.ApiResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the application context is kept, so this long-lived object never holds on to an
        // Activity.
        appContext = context.applicationContext
    }

    private val AUTH_FREE_PATH_SUFFIXES = setOf(
        "/auth/register"
    )

    /**
     * When non-blank this token overrides TokenManager.accessToken. Empty means fall back to
     * TokenManager.
     */
    var authToken: String = ""
        private set

    fun setAuthToken(token: String) {
        authToken = token
    }

    private fun isAuthFreePath(path: String): Boolean = AUTH_FREE_PATH_SUFFIXES.any { path.endsWith(it) }

    private fun isAuthLoginPath(path: String): Boolean = path.endsWith("/auth/login")

    private val authInterceptor = okhttp3.Interceptor { chain ->
        val original = chain.request()
        val path = original.url.encodedPath
        val isAuthFree = AUTH_FREE_PATH_SUFFIXES.any { path.endsWith(it) }
        // Register requests are sent unchanged, with no Authorization header.
        if (isAuthFree) {
            return@Interceptor chain.proceed(original)
        }
        val token = if (authToken.isNotBlank()) authToken else TokenManager.accessToken
        val newRequest = if (token.isNotBlank()) {
            original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            // With no token from either source the request goes out bare, and a resulting 401 is
            // left to tokenAuthenticator.
            original
        }
        chain.proceed(newRequest)
    }

    private val tokenAuthenticator = Authenticator { _, response ->
        val path = response.request.url.encodedPath
        // A 401 from login, logout or register is returned as is, so bad credentials on those
        // paths never loop into a refresh.
        if (!isAuthFreePath(path) && !isAuthLoginPath(path) && !path.endsWith("/auth/logout")) {
            // 同一请求已经重试过一次则不再重试
            if (response.priorResponse != null) {
                Log.w("RetrofitClient", "tokenAuthenticator: 已重试过一次，不再重试")
                return@Authenticator null
            }

            if (TokenManager.isSessionRecoveryFailed) {
                Log.w("RetrofitClient", "tokenAuthenticator: 已判定无法静默恢复，跳过重试")
                return@Authenticator null
            }

            Log.d("RetrofitClient", "tokenAuthenticator: 收到 401，尝试刷新 token...")

            // 按 TokenManager 的刷新结果区分失败类型
            val newToken = runBlocking {
                // runBlocking holds the OkHttp thread that called the authenticator until the
                // suspend refresh work ends. Each branch yields a token, or "" to give up.
                when (TokenManager.refreshAccessToken()) {
                    TokenManager.RefreshResult.Success -> {
                        Log.d("RetrofitClient", "tokenAuthenticator: token 刷新成功，重试原请求")
                        TokenManager.accessToken
                    }
                    // 凭证失效：尝试静默重新创建账号
                    TokenManager.RefreshResult.AuthInvalid -> {
                        Log.d("RetrofitClient", "tokenAuthenticator: 凭证已失效，尝试静默重建账号...")
                        // If init was never called, both recovery branches yield "" and the 401 is
                        // returned without a retry.
                        val ctx = appContext
                        if (ctx != null) {
                            val recovered = TokenManager.recoverInvalidSession(ctx)
                            if (recovered) {
                                Log.d("RetrofitClient", "tokenAuthenticator: 静默重建成功，重试原请求")
                                TokenManager.accessToken
                            } else {
                                ""
                            }
                        } else {
                            ""
                        }
                    }
                    // 刷新失败：尝试设备认证兜底
                    TokenManager.RefreshResult.Failure -> {
                        Log.d("RetrofitClient", "tokenAuthenticator: token 刷新失败，尝试设备认证兜底...")
                        val ctx = appContext
                        if (ctx != null) {
                            try {
                                val validDeviceId = TokenManager.getValidDeviceId(ctx)
                                // A blank device id skips device authentication entirely.
                                if (validDeviceId.isNotBlank()) {
                                    val authResult = TokenManager.deviceAuth(validDeviceId)
                                    if (authResult.isSuccess) {
                                        Log.d("RetrofitClient", "tokenAuthenticator: 设备认证兜底成功，重试原请求")
                                        TokenManager.accessToken
                                    } else {
                                        ""
                                    }
                                } else {
                                    ""
                                }
                            } catch (e: Exception) {
                                Log.e("RetrofitClient", "tokenAuthenticator: 设备认证兜底异常: ${e.message}", e)
                                ""
                            }
                        } else {
                            ""
                        }
                    }
                }
            }

            if (newToken.isNotBlank()) {
                // Storing the token here means the interceptor attaches it to later requests ahead
                // of TokenManager.accessToken.
                authToken = newToken
                // 返回新 token 的请求，OkHttp 会把 Authorization 头替换掉
                response.request.newBuilder()
                    .header("Authorization", "Bearer $newToken")
                    .build()
            } else {
                // 刷新失败，不再重试
                Log.w("RetrofitClient", "tokenAuthenticator: 刷新/恢复失败，放弃重试")
                null
            }
        } else {
            null
        }
    }

    // 复用的 Gson 实例
    internal val gson: Gson by lazy { GsonBuilder().create() }

    // OkHttpClient 共享实例（认证器 + 压缩拦截器 + 日志拦截器）
    private val okHttpClient by lazy {
        // Interceptors run in the order added: auth, then gzip, then logging, so the logger sees
        // final requests. BASIC logs only request lines and response status, without headers or
        // bodies. The authenticator runs on 401 responses.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(GzipRequestInterceptor())
            .authenticator(tokenAuthenticator)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
    }

    // 缓存的 Retrofit 实例，baseUrl 变更时重建
    @Volatile
    private var retrofit: Retrofit? = null

    /** 首次访问时按当前 baseUrl 构建；baseUrl 变更时重建 */
    @Synchronized
    private fun getOrCreateRetrofit(): Retrofit {
        val cached = retrofit
        // The cache is reused only while its base URL string equals ApiConfig.baseUrl exactly. If
        // the config changes from one host to another, the next call builds a fresh Retrofit.
        // @Synchronized keeps concurrent callers from building two at once.
        if (cached != null && cached.baseUrl().toString() == ApiConfig.baseUrl) {
            return cached
        }
        // 复用共享的 OkHttpClient 实例
        val newRetrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        retrofit = newRetrofit
        return newRetrofit
    }

    fun rebuild() {
        // Only Retrofit is dropped, so the next getOrCreateRetrofit call rebuilds it over the same
        // OkHttpClient.
        retrofit = null
    }

    /**
     * Each read calls create, which makes a new service proxy against the current Retrofit
     * instance.
     */
    val apiService: ApiService get() = getOrCreateRetrofit().create(ApiService::class.java)

    fun parseErrorMessage(errorBody: String?): String? {
        return try {
            // Yields null for a null body, JSON that fails to parse, or a body without a message.
            errorBody?.let { gson.fromJson(it, ApiResponse::class.java)?.message }
        } catch (_: Exception) {
            null
        }
    }

    /** 从 HTTP 错误响应体中提取业务 code */
    internal fun parseErrorCode(errorBody: String?): Int? {
        return try {
            // Same parsing as parseErrorMessage, but returns the business code.
            errorBody?.let { gson.fromJson(it, ApiResponse::class.java)?.code }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reified T lets the Unit cast below be checked at runtime.
     */
    suspend inline fun <reified T> safeApiCall(
        // 默认 code == 0 为成功
        isSuccessCode: (Int) -> Boolean = { code -> code == 0 },
        block: suspend () -> ApiResponse<T>
    ): NetworkResult<T> {
        return try {
            val response = block()
            // The default treats only code 0 as success. A caller may pass another predicate, such
            // as one accepting 200.
            if (isSuccessCode(response.code)) {
                // Null data becomes Unit when T accepts Unit, else stays null for the caller to handle.
                @Suppress("UNCHECKED_CAST")
                (NetworkResult.Success(response.data ?: (Unit as? T)) as NetworkResult<T>)
            } else {
                // An HTTP-successful reply with a failing business code becomes ClientError with
                // that code, for example code=1001 with the server's message.
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            // 从错误响应体中提取后端错误消息
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // The message comes from the first available source: the body's message, then the HTTP
            // status message, then a fixed fallback.
            val actualMessage = parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // For example, 404 maps to ClientError(404, …) and 503 maps to ServerError(503, …).
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), actualMessage)
            } else {
                NetworkResult.ServerError(e.code(), actualMessage, e)
            }
        } catch (e: CancellationException) {
            // 重新抛出 CancellationException，保留协程取消
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Any other exception, such as an I/O failure or timeout, reaches here because
            // cancellation was rethrown first. It becomes a ServerError with code -1, since there
            // is no HTTP status.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
    }
}
