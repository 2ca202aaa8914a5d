/*
 * Sets or clears one verb's favorite flag by POSTing a JSON object with its id and the boolean, on
 * the IO dispatcher. Unlike the story call, it attaches only the stored token and no cookies. It
 * trusts the body's success field rather than the status code.
 */
package com.evrivo.kruvasan

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WebViewActivity.setFavoriteVerb(context: Context, verbId: String, favorite: Boolean): Boolean = withContext(Dispatchers.IO) {
    try {
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()
        // favorite is sent as a JSON boolean, not as a string, next to the verb id.
        val payload = JSONObject()
            .put("verb_id", verbId)
            .put("favorite", favorite)
            .toString()

        val conn = (URL(FAVORITES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        conn.outputStream.use { output ->
            output.write(payload.toByteArray(StandardCharsets.UTF_8))
        }

        // On a failed read, use the error body (or an empty one) instead.
        val body = runCatching {
            conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        }.getOrElse {
            conn.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        }

        // An error body that carries success=true still counts as success, while an empty or
        // non-JSON body throws and ends as false.
        JSONObject(body).optBoolean("success", false)
    } catch (_: Throwable) {
        false
    }
}
