/*
 * Refreshes the blog list on the IO dispatcher, flags progress through blogRefreshing and sets a
 * status text, keeping the shown articles when the fetch fails or returns nothing.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshBlog(
    blogRefreshing: MutableState<Boolean>,
    activity: WebViewActivity,
    context: Context,
    articles: MutableState<List<WebViewActivity.EvrivoArticle>>,
    blogStatus: MutableState<String>
) {
    blogRefreshing.value = true
    val fresh = withContext(Dispatchers.IO) {
        // runCatching turns a thrown fetch error into a failed Result, so that error still reaches
        // the reset below.
        runCatching { activity.fetchAndCacheBlogData(context.applicationContext) }
    }
    // An empty result keeps the articles already shown.
    fresh.onSuccess { freshArticles ->
        if (freshArticles.isNotEmpty()) {
            articles.value = freshArticles
            blogStatus.value = "Guncel"
        }
    }
    // On failure the text depends on whether older articles remain.
    if (fresh.exceptionOrNull() != null) {
        blogStatus.value = if (articles.value.isNotEmpty()) "Son kayitli bloglar gosteriliyor" else "Blog guncellenemedi"
    }
    blogRefreshing.value = false
}
