/*
 * Drives WebViewActivity under Robolectric and checks how its shell reacts to the WebView: the
 * start URL, marking a user who got past sign-in, dropping page reports after a tap, the offline
 * page and the site theme. The tests read the activity's observable state (webViewInstance,
 * currentUrl, loadError, isSiteDarkTheme, preferredTheme, prefs). They also read the WebView's
 * Robolectric shadow for the last loaded URL, the registered JavaScript interface, the client and
 * the last evaluated script. Page events are raised by calling the client's callbacks by hand.
 * Each test first waits for Compose to go idle, so the WebView exists before the getters below
 * read it.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<WebViewActivity>()

    private val activity get() = compose.activity
    /**
     * webViewInstance is read with !!, so this throws until the activity has created its WebView.
     */
    private val webView: WebView get() = activity.webViewInstance.value!!
    /**
     * The object the activity registered under the name AndroidBridge, cast so tests can call it
     * as page script would.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewBridge
    private val client get() = shadowOf(webView).webViewClient

    /** What the WebView does when a page has loaded: its url is the page's, then the client hears of it. */
    private fun finishPage(url: String) {
        webView.loadUrl(url)
        client.onPageFinished(webView, url)
    }

    @Test
    fun newUserStartsOnTheSignInPageWithTheBridge() {
        compose.waitForIdle()
        // Fresh prefs hold no has_authenticated_once, so the first load is the sign-in page.
        assertEquals("https://lessons.example/login-register", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebViewBridge)
        compose.onNodeWithText("Profil").assertExists()
    }

    @Test
    fun aFinishedSuccessPageMarksTheUserSoTheNextStartGoesHome() {
        compose.waitForIdle()
        // Finishing the sign-in page itself leaves the flag unset.
        finishPage("https://lessons.example/login-register")
        assertFalse(activity.prefs.getBoolean("has_authenticated_once", false))
        // Finishing the dashboard sets the flag.
        finishPage("https://lessons.example/dashboard")
        assertTrue(activity.prefs.getBoolean("has_authenticated_once", false))
        // A second activity reads the stored flag and loads SITE_BASE instead of the sign-in page.
        // Idling its looper lets its startup run before the check.
        ActivityScenario.launch(WebViewActivity::class.java).onActivity { next ->
            shadowOf(next.mainLooper).idle()
            assertEquals(SITE_BASE, shadowOf(next.webViewInstance.value!!).lastLoadedUrl)
        }
    }

    @Test
    fun pageReportsAreDroppedFor1200MsAfterAManualClick() {
        compose.waitForIdle()
        compose.tap("Blog")
        // This report comes within the window after the Blog tap, so it is ignored and currentUrl
        // stays BLOG_URL.
        bridge.onUrlChange("https://lessons.example/stories.php?id=3")
        assertEquals(BLOG_URL, activity.currentUrl.value)
        // Moving the click 1300 ms into the past puts it beyond the 1200 ms window: a click at t
        // now reads as t - 1300, so the same report is accepted.
        activity.lastManualClickTime.value -= 1300L
        bridge.onUrlChange("https://lessons.example/stories.php?id=3")
        assertEquals("https://lessons.example/stories.php?id=3", activity.currentUrl.value)
    }

    @Suppress("DEPRECATION")
    @Test
    fun theOfflinePageReplacesAFailedLoadOnlyWhenOffline() {
        compose.waitForIdle()
        // While the shadow connectivity still reports a network, a failed load only sets loadError
        // and the WebView keeps its URL.
        client.onReceivedError(webView, -2, "host lookup", SITE_BASE)
        assertTrue(activity.loadError.value)
        assertEquals("https://lessons.example/login-register", shadowOf(webView).lastLoadedUrl)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network info makes the device look offline to the deprecated API, hence the
        // Suppress.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.loadError.value = false
        // A failed image request, not for the main frame, changes nothing even when offline.
        client.onReceivedError(webView, imageRequest, hostLookupError)
        assertFalse(activity.loadError.value)
        assertEquals("https://lessons.example/login-register", shadowOf(webView).lastLoadedUrl)
        // A failed page load while offline swaps in the bundled offline.html asset.
        client.onReceivedError(webView, -2, "host lookup", SITE_BASE)
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * A subresource request, used with the newer onReceivedError overload.
     */
    private val imageRequest = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://lessons.example/logo.png")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    /** A page with no theme class or stored theme, whose body keeps its default transparent background. */
    private val plainLightPage = """
        var window = this, location = { href: 'https://lessons.example/' };
        var element = { className: '', getAttribute: function () { return null; } };
        var document = { documentElement: element, body: element };
        var localStorage = { getItem: function () { return null; } }, sessionStorage = localStorage;
        function addEventListener() {}
        function setInterval() {}
        function MutationObserver() { this.observe = function () {}; }
        function getComputedStyle() { return { backgroundColor: 'rgba(0, 0, 0, 0)' }; }
        function matchMedia() { return { matches: false, addEventListener: function () {} }; }
    """

    @Test
    fun aLightPageWithATransparentBackgroundIsReportedLight() {
        compose.waitForIdle()
        // Starting from dark shows that the script's report is what turns it light.
        activity.isSiteDarkTheme.value = true
        // Finishing a page makes the activity evaluate its theme script, which the shadow keeps as
        // lastEvaluatedJavascript.
        finishPage(SITE_BASE)
        val js = org.mozilla.javascript.Context.enter()
        try {
            // Rhino's interpreted mode, so no bytecode is generated at run time.
            js.optimizationLevel = -1
            val page = js.initStandardObjects()
            // The fake page's globals go in first, so the script finds window, document, storage
            // and the functions it calls.
            js.evaluateString(page, plainLightPage, "page", 1, null)
            // The real bridge under the same name, so the script's theme report reaches the
            // activity.
            ScriptableObject.putProperty(page, "AndroidBridge", org.mozilla.javascript.Context.javaToJS(bridge, page))
            js.evaluateString(page, shadowOf(webView).lastEvaluatedJavascript, "monitor", 1, null)
        } finally {
            org.mozilla.javascript.Context.exit()
        }
        assertFalse(activity.isSiteDarkTheme.value)
    }

    @Test
    fun aStoredThemePreferenceWinsOverThePageTheme() {
        compose.waitForIdle()
        // With no stored preference, the page's reported theme is taken.
        bridge.onThemeChanged("dark")
        assertTrue(activity.isSiteDarkTheme.value)
        activity.preferredTheme.value = "light"
        // Once preferredTheme is "light", a dark report from the page is overridden.
        bridge.onThemeChanged("dark")
        assertFalse(activity.isSiteDarkTheme.value)
        finishPage(SITE_BASE)
        // The script injected on the next finished page carries the stored 'light' choice.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'light'"))
    }
}
