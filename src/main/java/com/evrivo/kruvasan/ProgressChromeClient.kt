/*
 * Mirrors each WebView load-progress callback into a shared Compose state that UI code can read.
 */
package com.evrivo.kruvasan

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

/**
 * ProgressChromeClient: Sayfa yükleme ilerlemesini izler.
 */
internal class ProgressChromeClient(
    private val progress: MutableState<Int>
) : WebChromeClient() {
    /** Yükleme ilerlemesi değiştiğinde güncelle. */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Overwritten on every callback, so the state always holds the latest value.
        progress.value = newProgress
    }
}
