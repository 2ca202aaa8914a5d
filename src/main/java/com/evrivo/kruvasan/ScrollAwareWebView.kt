/*
 * Extends WebView so that every scroll change re-runs the bottom-bar visibility check, which
 * writes its result through the shared bottomBarHidden state.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

/** ScrollAwareWebView: WebView üzerinde kaydırma hareketlerini izler. Alt bar'ı gizle/göster. */
internal class ScrollAwareWebView(
    context: Context,
    private val bottomBarHidden: MutableState<Boolean>
) : WebView(context) {
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        // The scroll offsets are not forwarded; the helper receives only the state and this view.
        updateBottomBarVisibilityForScroll(bottomBarHidden, this)
    }
}
