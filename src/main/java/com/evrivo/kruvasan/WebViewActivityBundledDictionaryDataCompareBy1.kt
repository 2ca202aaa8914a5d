package com.evrivo.kruvasan

class WebViewActivityBundledDictionaryDataCompareBy1<T>(
    private val comparator: Comparator<T>
) : Comparator<WebViewActivity.EvrivoDictionaryItem> {
    // Orders dictionary items by their French term using the given comparator
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: WebViewActivity.EvrivoDictionaryItem, b: WebViewActivity.EvrivoDictionaryItem): Int {
      // The cast is unchecked, so a comparator for another type fails only when compare runs.
      return comparator.compare(a.fr as T, b.fr as T)
    }
  }
