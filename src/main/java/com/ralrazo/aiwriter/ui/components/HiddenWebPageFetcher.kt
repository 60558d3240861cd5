/*
 * Hosts an invisible WebView in a 1dp Compose container, loads a task's URL and reports the page
 * title and text through callbacks. A LaunchedEffect keyed on the task id runs fetchPage under a
 * 20 s cap. fetchPage puts a fresh FetchSession into the SessionHolder before loading, so the
 * WebViewClient callbacks can finish that session or record a load error on it. It then injects
 * Readability and polls the extraction script until the text length settles.
 * evaluateJavascriptSuspend turns callback-style script evaluation into a suspend call with its
 * own 5 s cap, and parseExtraction unwraps the JSON-encoded result.
 */
package com.ralrazo.aiwriter.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.ralrazo.aiwriter.util.WebViewStorageCleaner

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject
import org.json.JSONTokener

private const val TAG = "HiddenWebPageFetcher"

/** 移动端 Chrome UA，覆盖默认的 WebView UA。*/
private const val MOBILE_UA =
    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

/** 页面加载完成后首次执行提取脚本前的延迟（毫秒）。*/
private const val FIRST_EXTRACT_DELAY_MS = 300L
/**
 * Twelve attempts at 300 ms, then 700 ms apart, add up to 300 + 11 × 700 = 8000 ms of waiting,
 * plus script run time, inside the 20 s total budget.
 */
private const val MAX_EXTRACT_ATTEMPTS = 12
private const val EXTRACT_INTERVAL_MS = 700L

/** 正文达到该长度且与上次提取长度相近时视为内容已稳定。*/
private const val MIN_STABLE_LENGTH = 200

/** 判断长度稳定时容许的最小波动（字符数）。*/
private const val MIN_STABLE_STEP = 8

/**
 * Extractions shorter than this are ignored. They can neither end the polling nor become the
 * fallback result.
 */
private const val MIN_CONTENT_LENGTH = 50

/** 渲染视口尺寸（像素）。*/
private const val RENDER_WIDTH_PX = 1080
private const val RENDER_HEIGHT_PX = 1920

/** 单条网页链接抓取总超时。*/
private const val TOTAL_TIMEOUT_MS = 20_000L

/** evaluateJavascript 单次调用超时，避免回调永不触发导致整体协程无限挂起。*/
private const val JS_EVAL_TIMEOUT_MS = 5_000L

/** 内置 Readability.js（阅读模式提取）资源文件名。*/
private const val READABILITY_ASSET = "Readability.js"

/**
 * 以不可见的 WebView 静默加载网页并抓取正文。
 *
 * @param task 当前待抓取任务；为 null 时不触发抓取
 * @param onSuccess 抓取成功，返回 (taskId, pageTitle, content)
 * @param onError 抓取失败，返回 (taskId, errorMessage)
 */
@Composable
fun HiddenWebPageFetcher(
    task: WebFetchTask?,
    onSuccess: (taskId: Long, pageTitle: String, content: String) -> Unit,
    onError: (taskId: Long, message: String) -> Unit,
) {
    val context = LocalContext.current
    // Asset reads use the application context, so the remember keys below stay stable across
    // recompositions.
    val appContext = context.applicationContext

    // Read once per remembered context. A blank result makes every later task fail immediately in
    // the check further down.
    val extractScript = remember(appContext) { readExtractScript(appContext) }
    val readabilityScript =
        remember(appContext) { readOptionalScript(appContext, READABILITY_ASSET) }

    // 持有当前抓取会话（供 WebViewClient 回调寻址）
    val sessionHolder = remember { SessionHolder() }

    // 承载 WebView 的容器
    val container = remember { FrameLayout(context).apply { clipChildren = true } }

    // WebView 持有者
    val webViewHost = remember { WebViewHost(context, container, sessionHolder) }

    // onDispose runs once, when the composable leaves composition. The session is cleared first,
    // so callbacks that arrive late find null and do nothing before the WebView is destroyed.
    DisposableEffect(Unit) {
        onDispose {
            sessionHolder.session = null
            webViewHost.destroy()
        }
    }

    // AndroidView 仅承载 container 本身
    AndroidView(
        factory = { container },
        modifier = Modifier.size(1.dp),
    )

    // Keyed on the task id: a new id cancels the running fetch coroutine and starts again, while
    // recomposing with the same id does not refetch. A null task only cancels.
    LaunchedEffect(task?.id) {
        val t = task ?: return@LaunchedEffect

        if (extractScript.isBlank()) {
            Log.e(TAG, "提取脚本为空，无法抓取")
            onError(t.id, "网页提取脚本加载失败")
            return@LaunchedEffect
        }

        val wv = webViewHost.webView
        if (wv == null) {
            onError(t.id, "网页渲染组件初始化失败")
            return@LaunchedEffect
        }

        // On timeout withTimeoutOrNull cancels fetchPage wherever it is suspended (page await,
        // delay or script evaluation) and yields null, which maps to the timeout message.
        val result = withTimeoutOrNull(TOTAL_TIMEOUT_MS) {
            fetchPage(wv, sessionHolder, extractScript, readabilityScript, t.url)
        }

        when (result) {
            null -> onError(t.id, "网页加载超时，请重试")
            is FetchResult.Success -> onSuccess(t.id, result.title, result.content)
            is FetchResult.Failure -> onError(t.id, result.message)
        }
    }
}

/**
 * 加载 URL 并轮询执行提取脚本，直到正文长度稳定。
 *
 * 策略：等页面加载完成，注入 Readability.js（阅读模式），
 * 再定时执行提取脚本；两次提取的正文长度相近时返回，
 * 轮询结束仍未稳定则返回最后一次有效提取；全部无提取则报错。
 *
 * @param webView 用于加载和执行脚本的隐藏 WebView
 * @param holder 持有当前会话，供 WebViewClient 回调寻址
 * @param script web_extract.js 源码
 * @param readabilityScript Readability.js 源码，为空则不注入
 * @param url 待抓取的网页链接
 * @return 成功（标题+正文）或失败（错误文案）
 */
internal suspend fun fetchPage(
    webView: WebView,
    holder: SessionHolder,
    script: String,
    readabilityScript: String,
    url: String,
): FetchResult {
    // A new session per call replaces the holder's previous one, so callbacks from an earlier load
    // can no longer complete the current await.
    val session = FetchSession()
    holder.session = session

    // 加载 URL，异常转为 Failure
    try {
        webView.loadUrl(url)
    } catch (t: Throwable) {
        return FetchResult.Failure("网页加载失败，请重试")
    }
    // Suspends until a WebViewClient callback completes pageFinished. There is no timeout here
    // apart from the caller's overall one.
    session.pageFinished.await()
    // Error callbacks set loadError before completing pageFinished, so it is already visible here.
    session.loadError?.let { return FetchResult.Failure(it) }

    // 注入 Readability（阅读模式）
    if (readabilityScript.isNotBlank()) {
        installReadability(webView, readabilityScript)
    }

    // 轮询提取，记录上一次有效提取及其正文长度
    var last: WebPageExtraction? = null
    // -1 only marks that no valid extraction exists yet. The stability check never reads it,
    // because `last` is still null then.
    var lastLength = -1

    repeat(MAX_EXTRACT_ATTEMPTS) { index ->
        delay(if (index == 0) FIRST_EXTRACT_DELAY_MS else EXTRACT_INTERVAL_MS)

        // A main-frame error can still arrive after the page finished, for example from a later
        // navigation, and it aborts the polling.
        session.loadError?.let { return FetchResult.Failure(it) }

        // A script failure or a 5 s evaluation timeout both give null, which simply skips this
        // attempt.
        val raw = try {
            evaluateJavascriptSuspend(webView, script)
        } catch (e: Exception) {
            // Cancellation is rethrown so the total timeout or a task change still stops the loop.
            if (e is CancellationException) throw e
            Log.w(TAG, "提取脚本执行失败: ${e.message}")
            null
        }
        val extraction = parseExtraction(raw)
        if (extraction != null && extraction.content.length >= MIN_CONTENT_LENGTH) {
            val length = extraction.content.length
            // Tolerance is max(8, lastLength/20). Example: lastLength 1000 gives 50, so 1030
            // counts as stable. Example: lastLength 100 gives 8, so 105 is within it, but being
            // under 200 it is accepted only from the third attempt (index ≥ 2).
            if (last != null &&
                abs(length - lastLength) <= max(MIN_STABLE_STEP, lastLength / 20) &&
                (length >= MIN_STABLE_LENGTH || index >= 2)
            ) {
                return FetchResult.Success(extraction.title, extraction.content)
            }
            // Only valid extractions update these values, so each comparison is against the
            // previous valid one rather than the previous attempt.
            last = extraction
            lastLength = length
        }
    }

    // 轮询结束：取最后一次有效提取，没有则报错
    val best = last
    // Polling ran out without two close lengths: the last valid extraction is returned even though
    // it never settled.
    return if (best != null) {
        FetchResult.Success(best.title, best.content)
    } else {
        FetchResult.Failure("该网页无可提取的文字内容")
    }
}

/**
 * 从 assets 读取网页提取 JavaScript 源码。
 *
 * @param context ApplicationContext
 * @return 脚本内容；读取失败返回空串
 */
private fun readExtractScript(context: Context): String {
    return try {
        // A failure is logged and turned into an empty string, which the caller treats as fatal
        // for every task.
        context.assets.open("web_extract.js").bufferedReader().use { it.readText() }
    } catch (t: Throwable) {
        Log.e(TAG, "读取 web_extract.js 失败", t)
        ""
    }
}

/**
 * 读取可选的 assets JS 资源（文件不存在返回空串）。
 */
private fun readOptionalScript(context: Context, name: String): String {
    // Any failure, not just a missing file, silently yields an empty string, and that skips
    // injection.
    return try {
        context.assets.open(name).bufferedReader().use { it.readText() }
    } catch (_: Throwable) {
        ""
    }
}

/**
 * 注入 Readability.js，已注入时跳过。
 *
 * 将 Readability 存入 window.__aiwriterReadability。
 */
private suspend fun installReadability(webView: WebView, source: String) {
    // The window flag makes injection a no-op on a page that already has it. A throw inside the
    // source returns early and leaves the flag unset. The source runs inside a function, so its
    // top-level declarations stay local and only the typeof check can publish Readability.
    val wrapper = "(function () {\n" +
        "if (window.__aiwriterReadability) return;\n" +
        "var module;\n" +
        "try {\n" +
        source +
        "\n} catch (e) { return; }\n" +
        "if (typeof Readability !== \"undefined\") window.__aiwriterReadability = Readability;\n" +
        "})();"
    // An injection failure is only logged. Extraction still runs, just without the global.
    val result = try {
        evaluateJavascriptSuspend(webView, wrapper)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.w(TAG, "Readability 注入失败: ${e.message}")
        return
    }
    Log.d(TAG, "Readability 注入完成: $result")
}

/**
 * 创建不可见的静默 WebView：开启 JS、不加载图片、不获取焦点。
 *
 * @param context Context
 * @param holder 供回调寻址当前会话
 * @param onRendererGone 渲染进程退出时回调
 */
internal fun createSilentWebView(
    context: Context,
    holder: SessionHolder,
    onRendererGone: (WebView) -> Unit,
): WebView {
    val webView = WebView(context)
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        loadsImagesAutomatically = false
        // Blocks network image fetches as well as image loading, since only text is extracted.
        blockNetworkImage = true
        cacheMode = WebSettings.LOAD_DEFAULT
        mediaPlaybackRequiresUserGesture = true
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        userAgentString = MOBILE_UA
    }
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.isVerticalScrollBarEnabled = false
    webView.isHorizontalScrollBarEnabled = false
    // 不获取焦点
    webView.isFocusable = false
    webView.isFocusableInTouchMode = false
    // Also blocks focus for child views, so the hidden view cannot take input focus.
    webView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    // Every page dialog is answered at once, so page scripts never wait on UI: alerts are
    // confirmed, while confirm and prompt are cancelled. Returning true marks each dialog as
    // handled.
    webView.webChromeClient = object : WebChromeClient() {
        override fun onJsAlert(
            view: WebView, url: String, message: String, result: JsResult,
        ): Boolean {
            result.confirm()
            return true
        }

        override fun onJsConfirm(
            view: WebView, url: String, message: String, result: JsResult,
        ): Boolean {
            result.cancel()
            return true
        }

        override fun onJsPrompt(
            view: WebView, url: String, message: String,
            defaultValue: String, result: JsPromptResult,
        ): Boolean {
            result.cancel()
            return true
        }
    }

    webView.webViewClient = object : WebViewClient() {
        // Returning true cancels the navigation. Subframe requests return false and load normally.
        // A main-frame URL whose scheme is neither http nor https, or has no scheme, is blocked.
        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest,
        ): Boolean {
            // 仅处理主框架：非 http(s) scheme 不加载
            if (!request.isForMainFrame) return false
            val scheme = request.url.scheme?.lowercase()
            return scheme != "http" && scheme != "https"
        }

        // The session whose load most recently started; an aborted earlier load cannot finish it.
        private var startedSession: FetchSession? = null

        // Records which session was current when this load began.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            startedSession = holder.session
        }

        override fun onPageFinished(view: WebView, url: String) {
            val s = holder.session ?: return
            // Identity check: a finish event for a load that began under an earlier session is
            // dropped.
            if (s !== startedSession) return
            s.pageFinished.complete(Unit)
        }

        // Errors on subresources are ignored; only a main-frame failure ends the fetch.
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError,
        ) {
            if (!request.isForMainFrame) return
            // Treated as a finished page without an error, so extraction still runs on whatever is
            // loaded. This path skips the startedSession check.
            if (error.errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                // 外部 App scheme 跳转被忽略，不作为加载失败
                Log.d(TAG, "忽略外部 App scheme 跳转: ${request.url}")
                val s = holder.session ?: return
                s.pageFinished?.complete(Unit)
                return
            }
            holder.session?.let {
                // The message is set before completion, so the awaiting fetchPage reads it right
                // after resuming.
                it.loadError = "网页加载失败，请检查链接或网络"
                it.pageFinished.complete(Unit)
            }
        }

        override fun onReceivedHttpError(
            view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
        ) {
            if (!request.isForMainFrame) return
            // Example: a main-frame 404 gives a failure whose message contains HTTP 404.
            holder.session?.let {
                it.loadError = "网页加载失败（HTTP ${errorResponse.statusCode}）"
                it.pageFinished.complete(Unit)
            }
        }

        override fun onRenderProcessGone(
            view: WebView, detail: RenderProcessGoneDetail,
        ): Boolean {
            // Returning true tells the system the app handles the lost renderer instead of being
            // killed. Recovery is left to onRendererGone.
            Log.e(TAG, "WebView 渲染进程退出: didCrash=${detail.didCrash()}")
            onRendererGone(view)
            return true
        }
    }

    // Runs for every newly created WebView before it is returned.
    WebViewStorageCleaner.runPendingCleanup(webView)
    return webView
}

/**
 * [WebView.evaluateJavascript] 回调形式的挂起封装。
 *
 * 5 秒超时：若 onReceiveValue 永不触发，返回 null 而不无限挂起。
 *
 * @param webView 执行脚本的 WebView
 * @param script 要执行的 JavaScript
 * @return 脚本返回的 JSON 字符串，超时返回 null
 */
private suspend fun evaluateJavascriptSuspend(webView: WebView, script: String): String? =
    withTimeoutOrNull(JS_EVAL_TIMEOUT_MS) {
        // The isActive check keeps a late callback, one arriving after the 5 s timeout cancelled
        // the wait, from resuming an already finished continuation.
        suspendCancellableCoroutine { cont ->
            webView.evaluateJavascript(script) { result ->
                if (cont.isActive) cont.resume(result)
            }
        }
    }

/**
 * 解析提取脚本返回的 JSON 字符串为 [WebPageExtraction]。
 *
 * @param raw evaluateJavascript 回调返回的值（JSON 字符串，带外层引号转义）
 * @return 解析结果，解析失败或正文为空返回 null
 */
private fun parseExtraction(raw: String?): WebPageExtraction? {
    // evaluateJavascript reports a JavaScript null or undefined result as the text "null".
    if (raw == null || raw.isBlank() || raw == "null") return null
    val json = runCatching {
        // A string returned by the script arrives JSON-quoted, and JSONTokener unwraps it into the
        // inner JSON text. An unquoted result, such as an object, is parsed as it is.
        if (raw.startsWith("\"")) {
            (JSONTokener(raw).nextValue() as? String) ?: return null
        } else {
            raw
        }
    }.getOrNull() ?: return null

    // optString gives an empty string for missing keys. Malformed JSON or blank content yields
    // null, so such attempts are skipped.
    return runCatching {
        val obj = JSONObject(json)
        val title = obj.optString("title")
        val content = obj.optString("content")
        if (content.isBlank()) null else WebPageExtraction(title, content)
    }.getOrNull()
}
