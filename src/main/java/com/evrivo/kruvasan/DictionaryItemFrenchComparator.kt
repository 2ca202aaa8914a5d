package com.evrivo.kruvasan

class DictionaryItemFrenchComparator(
    private val comparator: Comparator<in String>
) : Comparator<WebViewActivity.EvrivoDictionaryItem> {
    // Orders dictionary items by their French term using the given comparator
    override fun compare(a: WebViewActivity.EvrivoDictionaryItem, b: WebViewActivity.EvrivoDictionaryItem): Int {
      return comparator.compare(a.fr, b.fr)
    }
  }
