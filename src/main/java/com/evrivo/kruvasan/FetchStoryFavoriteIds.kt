/*
 * Reads the favorite story ids on the IO dispatcher, sending the stored bearer token and WebView
 * cookies. The body must be a bare JSON array. Each element is read as a string, blank ones are
 * dropped, and any failure returns an empty list.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun fetchStoryFavoriteIds(context: Context): List<String> = withContext(Dispatchers.IO) {
    runCatching {
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).getString("access_token", "") ?: ""
        val conn = (URL(STORY_FAVORITES_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            CookieManager.getInstance().getCookie(STORY_FAVORITES_URL)?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        // The error body is not read here, so any non-2xx status throws and the result is an empty
        // list.
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        val list = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // optString turns non-string elements into text; for example, 42 becomes "42". Blank
            // strings are removed by the filter below.
            list.add(arr.optString(i))
        }
        list.filter { it.isNotBlank() }
    }.getOrElse { emptyList() }
}
