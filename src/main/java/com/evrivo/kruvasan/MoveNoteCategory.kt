/*
 * Posts a JSON request on the IO dispatcher that moves a note from one category to another. The
 * request carries the stored access token and any cookies held for the endpoint. The JSON reply is
 * read from the success or error stream, and its success flag and message are returned. Any
 * exception becomes false with the exception message or a fixed fallback text.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun moveNoteCategory(
    context: Context,
    noteId: Int,
    fromCategoryId: Int,
    toCategoryId: Int
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    runCatching {
        // A missing token reads as an empty string, which skips the Authorization header below.
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()
        val body = JSONObject()
            .put("action", "move_category")
            .put("note_id", noteId)
            .put("from_category_id", fromCategoryId)
            .put("to_category_id", toCategoryId)

        val conn = (URL(NOTES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Cookies held by the WebView cookie manager for this URL are forwarded, and a null or
            // blank value adds no header.
            CookieManager.getInstance().getCookie(NOTES_API_URL)
                ?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }

        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // On a failed read the server's error body is parsed instead
        val text = runCatching {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse {
            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { stream -> stream.readText() }.orEmpty()
        }
        // An empty or non-JSON body makes this throw, which the outer getOrElse turns into false.
        val json = JSONObject(text)
        json.optBoolean("success", false) to json.optString("message", "")
    }.getOrElse {
        false to (it.message ?: "Not tasinamadi")
    }
}
