/*
 * Loads a cloud-drive share link in a locked-down WebView and waits for the page to start an APK
 * download, then returns that download's URL, user agent, cookies and referer as a RESULT_OK
 * intent. The share_url extra is checked with UpdateDownloadPolicy before anything is shown, and
 * the same policy gates each navigation, the auto-click on load and the final download. Download,
 * error, timeout, cancel and back all share the completed flag, so the first one sets the result
 * and later ones do nothing.
 */
package com.dorvonia.gms_app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class UpdateResolveActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var browser: WebView
    private lateinit var status: TextView
    private var share = ""
    /**
     * Set by the first exit. After that, finishError returns early and the download listener
     * ignores further downloads, so setResult and finish run at most once.
     */
    private var completed = false
    /**
     * Only grows after a URL passes the https check, because && short-circuits.
     */
    private var navigations = 0

    /**
     * Posted for 180,000 ms in onCreate. Every exit path removes it, so it fires only if nothing
     * else ended the activity first.
     */
    private val timeout = Runnable {
        finishError("解析超时，可重试或改用官方直链")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        share = intent.getStringExtra("share_url").orEmpty()
        // Returning here leaves browser unassigned, which is why onDestroy checks isInitialized.
        if (!UpdateDownloadPolicy.share(share)) {
            finishError("网盘分享地址无效")
            return
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(16, 12, 16, 12)
        }
        status = TextView(this).apply {
            text = "正在解析网盘下载地址…\n如页面要求验证，请在此完成后点击下载。"
            textSize = 15f
        }
        toolbar.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        toolbar.addView(Button(this).apply {
            text = "取消"
            setOnClickListener { finishError("已取消网盘解析") }
        })
        root.addView(toolbar)

        browser = WebView(this)
        root.addView(browser, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(root)

        // JavaScript and DOM storage are on for the share page. File and content access, mixed
        // content and popup windows are off, so the page stays in this one view.
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.settings.allowFileAccess = false
        browser.settings.allowContentAccess = false
        browser.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        browser.settings.javaScriptCanOpenWindowsAutomatically = false
        browser.settings.setSupportMultipleWindows(false)
        browser.setWebChromeClient(WebChromeClient())
        browser.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                // Example: after 30 counted navigations, the 31st HTTPS link makes navigations 31
                // and is blocked. A link failing the https check is blocked without being counted.
                // Returning true cancels the load.
                val allowed = UpdateDownloadPolicy.https(url) && ++navigations <= 30
                // Blocked subframe loads are silent; only a blocked top-level load changes the
                // status.
                if (!allowed && request.isForMainFrame) {
                    status.text = "已拦截非HTTPS或异常跳转，请返回下载页。"
                }
                return !allowed
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // The load is cancelled rather than allowed to proceed, so no page with a failing
                // certificate is shown.
                handler.cancel()
                finishError("网盘HTTPS证书验证失败，未继续下载")
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Subresource errors are ignored; only a failed top-level page ends the activity.
                if (request.isForMainFrame) {
                    finishError("网盘页面加载失败，请重试或改用官方直链")
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // The gmsActivated marker set by the script keeps repeated onPageFinished calls
                // from clicking the same button twice.
                if (completed || !UpdateDownloadPolicy.share(url)) return
                // 补齐下载按钮的点击，但不执行验证码/密码逻辑。
                view.evaluateJavascript(
                    """
                    (function(){var a=document.getElementById('submit');
                      if(!a||!/^下载/.test((a.textContent||'').trim())||a.dataset.gmsActivated)return;
                      a.dataset.gmsActivated='1';a.removeAttribute('target');
                      a.dispatchEvent(new MouseEvent('mousedown',{bubbles:true}));
                      if(a.href&&/^https:\/\//.test(a.href))a.click();})();
                    """.trimIndent(),
                    null,
                )
            }
        })
        browser.setDownloadListener { url, agent, disposition, mimetype, _ ->
            if (!UpdateDownloadPolicy.apk(url, mimetype, disposition)) {
                // The page stays open so the user can pick another link.
                status.text = "页面没有返回APK安装包，请核对分享文件或改用官方直链。"
                return@setDownloadListener
            }
            if (completed) return@setDownloadListener
            completed = true
            handler.removeCallbacks(timeout)
            // The referer is this page if it passes the https check, otherwise the original share
            // URL. A null cookie string becomes empty.
            val current = browser.url
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra("download_url", url)
                    .putExtra("agent", browser.settings.userAgentString)
                    .putExtra("cookie", CookieManager.getInstance().getCookie(url).orEmpty())
                    .putExtra(
                        "referer",
                        current?.takeIf { UpdateDownloadPolicy.https(it) }
                            ?: share,
                    ),
            )
            finish()
        }

        // Starting the timer before loadUrl means a page that never answers still ends with the
        // timeout message.
        handler.postDelayed(timeout, 180_000)
        browser.loadUrl(share)
    }

    private fun finishError(message: String) {
        if (completed) return
        completed = true
        handler.removeCallbacks(timeout)
        setResult(RESULT_CANCELED, Intent().putExtra("error", message))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through finishError, so the caller gets a canceled result with a message
        // rather than no result.
        finishError("已取消网盘解析")
    }

    override fun onDestroy() {
        // A null token removes every pending callback, including the timeout.
        handler.removeCallbacksAndMessages(null)
        if (::browser.isInitialized) {
            browser.stopLoading()
            browser.destroy()
        }
        super.onDestroy()
    }
}
