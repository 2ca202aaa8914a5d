package com.evrivo.kruvasan

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<WebViewActivity>()

    private val activity get() = compose.activity
    private val webView: WebView get() = activity.webViewInstance.value!!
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
        assertEquals("https://lessons.example/login-register", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebViewBridge)
        compose.onNodeWithText("Profil").assertExists()
    }

    @Test
    fun aFinishedSuccessPageMarksTheUserSoTheNextStartGoesHome() {
        compose.waitForIdle()
        finishPage("https://lessons.example/login-register")
        assertFalse(activity.prefs.getBoolean("has_authenticated_once", false))
        finishPage("https://lessons.example/dashboard")
        assertTrue(activity.prefs.getBoolean("has_authenticated_once", false))
        ActivityScenario.launch(WebViewActivity::class.java).onActivity { next ->
            shadowOf(next.mainLooper).idle()
            assertEquals(SITE_BASE, shadowOf(next.webViewInstance.value!!).lastLoadedUrl)
        }
    }

    @Test
    fun pageReportsAreDroppedFor1200MsAfterAManualClick() {
        compose.waitForIdle()
        compose.tap("Blog")
        bridge.onUrlChange("https://lessons.example/stories.php?id=3")
        assertEquals(BLOG_URL, activity.currentUrl.value)
        activity.lastManualClickTime.value -= 1300L
        bridge.onUrlChange("https://lessons.example/stories.php?id=3")
        assertEquals("https://lessons.example/stories.php?id=3", activity.currentUrl.value)
    }

    @Suppress("DEPRECATION")
    @Test
    fun theOfflinePageReplacesAFailedLoadOnlyWhenOffline() {
        compose.waitForIdle()
        client.onReceivedError(webView, -2, "host lookup", SITE_BASE)
        assertTrue(activity.loadError.value)
        assertEquals("https://lessons.example/login-register", shadowOf(webView).lastLoadedUrl)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        client.onReceivedError(webView, -2, "host lookup", SITE_BASE)
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aStoredThemePreferenceWinsOverThePageTheme() {
        compose.waitForIdle()
        bridge.onThemeChanged("dark")
        assertTrue(activity.isSiteDarkTheme.value)
        activity.preferredTheme.value = "light"
        bridge.onThemeChanged("dark")
        assertFalse(activity.isSiteDarkTheme.value)
        finishPage(SITE_BASE)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'light'"))
    }
}
