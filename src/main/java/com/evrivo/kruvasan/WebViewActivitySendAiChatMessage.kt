/*
 * Sends one chat message as a JSON POST on the IO dispatcher and turns the reply into a success
 * flag, a message text and chat data. The stored access token and any WebView cookies for the
 * endpoint are attached when present. The body is written before the response is read, and any
 * thrown error becomes a false result that carries the error's message.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WebViewActivity.sendAiChatMessage(context: Context, message: String): Triple<Boolean, String, WebViewActivity.EvrivoAiChatData> = withContext(Dispatchers.IO) {
    try {
        // A missing token reads as an empty string, so the Authorization header below is then
        // skipped.
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()
        val payload = JSONObject()
            .put("message", message)
            .toString()

        val conn = (URL(AI_CHAT_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            CookieManager.getInstance().getCookie(AI_CHAT_API_URL)
                ?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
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

        // An empty or non-JSON body throws here, and the catch below turns that into a failed
        // result.
        val json = JSONObject(body)
        Triple(json.optBoolean("success", false), json.optString("message", ""), parseAiChatData(json))
    } catch (t: Throwable) {
        // Uses a fixed fallback text when the throwable has no message, paired with default chat
        // data.
        Triple(false, t.message ?: "AI cevabi alinamadi", WebViewActivity.EvrivoAiChatData())
    }
}
