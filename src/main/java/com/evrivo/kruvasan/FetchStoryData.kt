/*
 * Fetches the story list on the IO dispatcher, sending the same bearer token and cookie headers as
 * the notes fetch. It then hands the items array to activity.parseStoryArray. Any exception, or a
 * response without success set to true, returns an empty list.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchStoryData(
    context: Context,
    activity: WebViewActivity
): List<WebViewActivity.EvrivoStory> = withContext(Dispatchers.IO) {
    runCatching {
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).getString("access_token", "") ?: ""
        val conn = (URL(STORIES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            CookieManager.getInstance().getCookie(STORIES_API_URL)?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        // An HTTP error makes inputStream throw, so the error body is parsed instead. If there is
        // none, the empty string fails to parse and the result is emptyList.
        val text = runCatching { conn.inputStream.bufferedReader().use { it.readText() } }
            .getOrElse { conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty() }
        val root = JSONObject(text)
        if (!root.optBoolean("success", false)) return@runCatching emptyList<WebViewActivity.EvrivoStory>()
        // A missing items array is passed on as an empty JSONArray rather than causing a failure.
        val items = root.optJSONArray("items") ?: JSONArray()
        activity.parseStoryArray(items)
    }.getOrElse { emptyList() }
}
