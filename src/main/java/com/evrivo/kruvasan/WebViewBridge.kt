/*
 * Exposes callbacks that page JavaScript uses to report URL changes, login success, the detected
 * site theme, and profile API results or errors. JavaScript-interface methods run off the main
 * thread, so the handlers move their work onto the UI thread with runOnUiThread before touching
 * the Compose states passed in by the activity. The one exception is the preference write in
 * onLoginSuccess.
 */
package com.evrivo.kruvasan

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/**
 * AndroidBridge: JavaScript ile Android arası köprü.
 */
internal class WebViewBridge(
    private val activity: WebViewActivity,
    private val lastManualClickTime: MutableState<Long>,
    private val prefs: SharedPreferences,
    private val currentUrl: MutableState<String>,
    private val loadError: MutableState<Boolean>,
    private val preferredTheme: MutableState<String>,
    private val isSiteDarkTheme: MutableState<Boolean>,
    private val profileUsername: MutableState<String>,
    private val profileName: MutableState<String>,
    private val profileEmail: MutableState<String>,
    private val profilePhone: MutableState<String>,
    private val profileAvatar: MutableState<String>,
    private val profileStatus: MutableState<String>,
    private val showProfile: MutableState<Boolean>,
    private val profileLoading: MutableState<Boolean>
) {

        @android.webkit.JavascriptInterface
        fun onUrlChange(url: String?) {
            activity.runOnUiThread {
                // Reports within 1200 ms of lastManualClickTime are dropped: a click at 10000 and
                // a report handled at 10900 gives 900, which is under 1200, so currentUrl is not
                // touched.
                if (System.currentTimeMillis() - lastManualClickTime.value < 1200L) return@runOnUiThread
                updateCurrentUrlFromWebView(activity, prefs, currentUrl, loadError, url)
            }
        }

        @android.webkit.JavascriptInterface
        fun onLoginSuccess(url: String?) {
            // Sets the flag on the calling thread, then reuses onUrlChange so the login URL is
            // subject to the same 1200 ms window.
            prefs.edit().putBoolean("has_authenticated_once", true).apply()
            onUrlChange(url)
        }

        @android.webkit.JavascriptInterface
        fun onThemeChanged(theme: String?) {
            activity.runOnUiThread {
                val finalTheme = preferredTheme.value
                // An explicit "light" or "dark" preference wins over what the page reports;
                // otherwise anything but "light", null included, counts as dark.
                isSiteDarkTheme.value = if (finalTheme == "light" || finalTheme == "dark") {
                    finalTheme != "light"
                } else {
                    theme != "light"
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun onProfileApiResult(kind: String, response: String) {
            activity.runOnUiThread {
                handleProfileApiResult(
                    activity,
                    prefs,
                    profileUsername,
                    profileName,
                    profileEmail,
                    profilePhone,
                    profileAvatar,
                    profileStatus,
                    showProfile,
                    profileLoading,
                    kind,
                    response
                )
            }
        }

        @android.webkit.JavascriptInterface
        fun onProfileApiError(kind: String, error: String) {
            activity.runOnUiThread {
                profileStatus.value = "Profil iste\u00c4\u0178i ba\u00c5\u0178ar\u00c4\u00b1s\u00c4\u00b1z: ${activity.debugSnippet(error)}"
                // Clears the loading flag so a failed request does not leave the profile view
                // waiting.
                profileLoading.value = false
            }
        }
    }
