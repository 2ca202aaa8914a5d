/*
 * Resets the WebView state once it is hidden, and does nothing while it is visible.
 */
package com.evrivo.kruvasan

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal fun stopWebViewLoading(
    webViewVisible: Boolean,
    webViewInstance: MutableState<WebView?>,
    progress: MutableState<Int>,
    loadError: MutableState<Boolean>,
    bottomBarHidden: MutableState<Boolean>,
) {
    if (!webViewVisible) {
        // Any exception from stopLoading is swallowed so the resets below still run.
        runCatching { webViewInstance.value?.stopLoading() }
        webViewInstance.value = null
        progress.value = 0
        loadError.value = false
        bottomBarHidden.value = false
    }
}
