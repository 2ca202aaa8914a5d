/*
 * Asks the server to add or remove one story from favorites through a URL-encoded form POST, run
 * on the IO dispatcher. It sends the stored access token and any WebView cookies for the endpoint,
 * writes the form, and then decides the result from the status code alone. Any thrown error yields
 * false.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebViewActivity.setFavoriteStory(context: Context, storyId: String, favorite: Boolean): Boolean = withContext(Dispatchers.IO) {
    try {
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()
        // The id is URL-encoded so characters such as & or = cannot split the form; favorite=true
        // sends action=add and false sends action=remove.
        val form = "story_id=${URLEncoder.encode(storyId, "UTF-8")}&action=${if (favorite) "add" else "remove"}"
        val conn = (URL(STORY_FAVORITE_UPDATE_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Accept", "text/plain")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            CookieManager.getInstance().getCookie(STORY_FAVORITE_UPDATE_URL)
                ?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        conn.outputStream.use { output -> output.write(form.toByteArray(StandardCharsets.UTF_8)) }
        // Success is judged only by a 2xx status code; the response body is never read, and the
        // connection is let go once the code is known.
        try {
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    } catch (_: Throwable) {
        false
    }
}
