package com.ralrazo.aiwriter.ui.components

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * 持有 WebView 的生命周期,并在渲染进程失效时自动重建。
 *
 * 渲染进程失效后,旧的 WebView 不再可用。此处会写入错误并结束当前会话的页面加载等待,
 * 让调用方尽快感知失败,然后换上一个新的 WebView。
 *
 * @property context 创建 WebView 所用的 Context。
 * @property container 宿主容器,WebView 会被挂到此视图树内。
 * @property holder 当前渲染会话容器,渲染进程失效时写入错误让调用方尽快放弃。
 */
internal class WebViewHost(
    private val context: Context,
    private val container: FrameLayout,
    private val holder: SessionHolder,
) {
    /** 当前可用的 WebView 实例;渲染进程失效重建后会被整体替换。 */
    var webView: WebView? = null
        private set

    init {
        rebuild()
    }

    /**
     * 销毁旧的 WebView(如有),再创建新的 WebView 并挂到容器内。
     */
    private fun rebuild() {
        val old = webView
        if (old != null) {
            // Each step is wrapped separately so a failure removing or destroying the old view
            // still lets a replacement be created.
            runCatching { container.removeView(old) }
            runCatching { old.stopLoading(); old.destroy() }
        }
        val wv = createSilentWebView(context, holder) { crashed -> handleRendererGone(crashed) }
        container.addView(wv, ViewGroup.LayoutParams(1080, 1920))
        webView = wv
    }

    /**
     * 渲染进程失效时关闭渲染会话并记录错误,然后重建一个新的 WebView 供下次使用。
     */
    private fun handleRendererGone(crashed: WebView) {
        // 非当前缓存实例的失效(可能是旧实例触发),忽略
        if (crashed !== webView) return
        holder.session?.let { s ->
            if (s.loadError == null) s.loadError = "网页渲染异常，请重试"
            // 结束页面加载的等待,让调用方读取到错误
            s.pageFinished.complete(Unit)
        }
        // Rebuilding swaps webView, so any later callback from the crashed instance fails the
        // identity check above and is ignored.
        rebuild()
    }

    /**
     * 销毁当前 WebView 并从容器中移除,释放渲染资源。
     */
    fun destroy() {
        val wv = webView ?: return
        // Cleared before destroying, so a renderer-gone callback from this instance no longer
        // matches webView and does not trigger a rebuild.
        webView = null
        runCatching { container.removeView(wv) }
        runCatching { wv.stopLoading(); wv.destroy() }
    }
}
