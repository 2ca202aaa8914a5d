package com.evrivo.kruvasan

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * WebViewClient: Sayfa yükleme, navigasyon ve hata olaylarını yönetir.
 * URL değişiklikleri, yükleme durumu ve kimlik doğrulama işlemlerini isler.
 */
internal class WebViewPageClient(
    private val swipe: SwipeRefreshLayout,
    private val successPath: String,
    private val activity: WebViewActivity,
    private val prefs: SharedPreferences,
    private val progress: MutableState<Int>,
    private val webViewInstance: MutableState<WebView?>,
    private val preferredTheme: MutableState<String>,
    private val lastManualClickTime: MutableState<Long>,
    private val currentUrl: MutableState<String>,
    private val loadError: MutableState<Boolean>,
    private val keepNativeHomeDuringNavigation: MutableState<Boolean>,
    private val bottomBarHidden: MutableState<Boolean>,
    private val ctx: Context
) : WebViewClient() {

    /** Sayfa tamamlandığında çalışır. URL değiştirme, tema uygulama ve bottom bar kontrol. */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // view.url is preferred over the callback url. When both are null, nothing below runs,
        // including stopping the refresh indicator.
        val finalUrl = view?.url ?: url ?: return
        swipe.isRefreshing = false
        progress.value = 100
        // This is re-applied on every finished page so each new document receives the preferred
        // theme.
        applyPreferredThemeToWebView(webViewInstance, preferredTheme, view)

        // The same 1200 ms guard after a manual click as the bridge and the other navigation
        // callbacks use.
        if (System.currentTimeMillis() - lastManualClickTime.value > 1200L) {
            updateCurrentUrlFromWebView(activity, prefs, currentUrl, loadError, finalUrl)
        }
        // Every finished page clears the error flag, including the offline asset page.
        loadError.value = false

        // "mobilehome.php" also contains "home.php", so it needs its own check. For example,
        // ".../home.php?x=1" keeps the native home and ".../mobilehome.php" clears it.
        if (!finalUrl.contains("home.php") || finalUrl.contains("mobilehome.php")) {
            keepNativeHomeDuringNavigation.value = false
        }

        // successPath is matched as a substring anywhere in the URL.
        if (finalUrl.contains(successPath) || activity.isAuthenticatedUrl(finalUrl)) {
            prefs.edit().putBoolean("has_authenticated_once", true).apply()
        }

        view?.let { webView ->
            try {
                // The window flag keeps listeners from being installed twice when the same
                // document finishes more than once; a new document starts with a fresh window and
                // gets them again. The 500 ms poll catches URL changes that fire neither
                // hashchange nor popstate, such as history.pushState. Theme detection checks
                // class, data attribute and storage keywords first, then background luminance
                // 0.299r+0.587g+0.114b below 140. For example, rgb(30,30,30) gives 30, which is
                // dark; rgb(255,255,255) gives 255, which is light; a transparent rgba(0,0,0,0)
                // has no colour of its own and is passed over. prefers-color-scheme is the last
                // fallback. Script failures are swallowed.
                webView.evaluateJavascript(
                    """
                    (function() {
                        if (window.__kruvasanNativeMonitorInstalled) {
                            return;
                        }
                        window.__kruvasanNativeMonitorInstalled = true;

                        function notify() {
                            if (window.AndroidBridge && window.AndroidBridge.onUrlChange) {
                                window.AndroidBridge.onUrlChange(window.location.href);
                            }
                        }

                        function getStoredTheme() {
                            try {
                                var keys = ['theme', 'mode', 'color-scheme', 'colorScheme', 'darkMode', 'dark-mode'];
                                for (var i = 0; i < keys.length; i++) {
                                    var value = (localStorage.getItem(keys[i]) || sessionStorage.getItem(keys[i]) || '').toLowerCase();
                                    if (value === 'dark' || value === 'night' || value === 'true') return 'dark';
                                    if (value === 'light' || value === 'white' || value === 'false') return 'light';
                                }
                            } catch (e) {}
                            return '';
                        }

                        function detectTheme() {
                            var doc = document.documentElement;
                            var body = document.body;
                            var text = [
                                doc && doc.className,
                                body && body.className,
                                doc && doc.getAttribute('data-theme'),
                                body && body.getAttribute('data-theme'),
                                doc && doc.getAttribute('data-bs-theme'),
                                body && body.getAttribute('data-bs-theme'),
                                doc && doc.getAttribute('color-scheme'),
                                getStoredTheme()
                            ].join(' ').toLowerCase();

                            if (/(^|\s|_|-)(dark|night|black)(\s|_|-|$)/.test(text)) return 'dark';
                            if (/(^|\s|_|-)(light|white)(\s|_|-|$)/.test(text)) return 'light';

                            try {
                                var style = window.getComputedStyle(body || doc);
                                var color = style.backgroundColor || '';
                                var match = color.match(/rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?/);
                                if (match && parseFloat(match[4]) !== 0) {
                                    var r = parseInt(match[1], 10);
                                    var g = parseInt(match[2], 10);
                                    var b = parseInt(match[3], 10);
                                    var luminance = (0.299 * r) + (0.587 * g) + (0.114 * b);
                                    return luminance < 140 ? 'dark' : 'light';
                                }
                            } catch (e) {}

                            return (window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)').matches) ? 'dark' : 'light';
                        }

                        function notifyTheme() {
                            if (window.AndroidBridge && window.AndroidBridge.onThemeChanged) {
                                window.AndroidBridge.onThemeChanged(detectTheme());
                            }
                        }

                        window.addEventListener('hashchange', notify);
                        window.addEventListener('popstate', notify);
                        window.addEventListener('storage', notifyTheme);
                        if (window.matchMedia) {
                            try {
                                window.matchMedia('(prefers-color-scheme: dark)').addEventListener('change', notifyTheme);
                            } catch (e) {}
                        }
                        try {
                            var observer = new MutationObserver(notifyTheme);
                            observer.observe(document.documentElement, { attributes: true, attributeFilter: ['class', 'data-theme', 'data-bs-theme', 'style'] });
                            if (document.body) {
                                observer.observe(document.body, { attributes: true, attributeFilter: ['class', 'data-theme', 'data-bs-theme', 'style'] });
                            }
                        } catch (e) {}
                        var lastHref = window.location.href;
                        var lastTheme = '';
                        setInterval(function() {
                            if (lastHref !== window.location.href) {
                                lastHref = window.location.href;
                                notify();
                            }
                            var theme = detectTheme();
                            if (lastTheme !== theme) {
                                lastTheme = theme;
                                notifyTheme();
                            }
                        }, 500);
                        notifyTheme();
                    })();
                    """.trimIndent(),
                    null
                )
            } catch (e: Exception) {
            }
        }

        // onPageStarted forced the bar visible, so it is re-evaluated against the loaded page's
        // scroll position.
        view?.let { updateBottomBarVisibilityForScroll(bottomBarHidden, it) }
    }

    /** Sayfa yükleme başladığında çalışır. URL güncelleme ve bottom bar gizleme. */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Every new load starts with the bottom bar shown.
        bottomBarHidden.value = false
        if (System.currentTimeMillis() - lastManualClickTime.value > 1200L) {
            updateCurrentUrlFromWebView(activity, prefs, currentUrl, loadError, url)
        }
    }

    /** Ziyaret geçmişi güncellendiğinde çalışır. Manuel tıklama kontrolü ile URL güncelle. */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (System.currentTimeMillis() - lastManualClickTime.value > 1200L) {
            // view.url is preferred over the callback url.
            updateCurrentUrlFromWebView(activity, prefs, currentUrl, loadError, view?.url ?: url)
        }
    }

    /** Yükleme hatası olduğunda çalışır. loadError true yap ve offline sayfası yükle. */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // This overload fires for any failing request: a subresource such as an image leaves the
        // page as it is. When offline, the whole view is replaced by the asset page; when online,
        // only the flag is set.
        if (!request.isForMainFrame) return
        loadError.value = true
        if (!activity.isNetworkAvailable(ctx)) {
            view.loadUrl("file:///android_asset/offline.html")
        }
    }

    /** Eski Android sürümleri için hata callback'i. Aynı işlemi yap. */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // The older overload reports only main-frame errors, and its view may be null.
        super.onReceivedError(view, errorCode, description, failingUrl)
        loadError.value = true
        if (view != null && !activity.isNetworkAvailable(ctx)) {
            view.loadUrl("file:///android_asset/offline.html")
        }
    }

    /** HTTP hatası olduğunda çalışır. Ana çerçeve için offline sayfası yükle. */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        // HTTP errors leave loadError unchanged. The page is replaced only for a main-frame
        // response while offline.
        if (request?.isForMainFrame == true && !activity.isNetworkAvailable(ctx)) {
            view?.loadUrl("file:///android_asset/offline.html")
        }
    }
}
