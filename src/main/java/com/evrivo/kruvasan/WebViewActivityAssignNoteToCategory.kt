/*
 * Sends one JSON POST to NOTES_API_URL asking the server to place a note in a category, and
 * reduces the reply to a success flag and message. The stored access token and any WebView cookies
 * for that URL go with the request, so it carries the same session. Any thrown error, network or
 * JSON alike, is caught and returned as false with its message.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager

internal suspend fun assignNoteToCategory(context: Context, noteId: Int, categoryId: Int): Pair<Boolean, String> {
return try {
    val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
.getString("access_token", "")
.orEmpty()
    val payload = org.json.JSONObject()
.put("action", "assign_category")
.put("note_id", noteId)
.put("category_id", categoryId)
    val connection = (java.net.URL(NOTES_API_URL).openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10000
        readTimeout = 10000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        CookieManager.getInstance().getCookie(NOTES_API_URL)
            ?.takeIf { it.isNotBlank() }
            ?.let { setRequestProperty("Cookie", it) }
    }
    connection.outputStream.use { output ->
        output.write(payload.toString().toByteArray(Charsets.UTF_8))
    }
    // A non-2xx status makes inputStream throw, so the body is read from errorStream instead, or
    // left empty if there is none.
    val responseText = runCatching {
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrElse {
        connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { stream -> stream.readText() }.orEmpty()
    }
    // An empty or non-JSON body throws here and lands in the catch below.
    val parsed = org.json.JSONObject(responseText)
    parsed.optBoolean("success", false) to parsed.optString("message", "")
} catch (exception: Throwable) {
    false to (exception.message ?: "Not kategoriye eklenemedi")
}
}
