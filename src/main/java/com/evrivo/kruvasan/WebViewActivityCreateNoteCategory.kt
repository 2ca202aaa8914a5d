/*
 * Sends one JSON POST to NOTES_API_URL to create a note category with the given name, and returns
 * the server's success flag and message as a pair. It attaches the same session token and WebView
 * cookies as the category-assignment request. Any thrown error becomes false with the exception
 * text, or a fixed fallback when that text is null.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager

internal suspend fun createNoteCategory(context: Context, name: String): Pair<Boolean, String> {
return try {
    val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
.getString("access_token", "")
.orEmpty()
    val payload = org.json.JSONObject()
.put("action", "create_category")
.put("name", name)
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
    // Error replies still carry a body, so errorStream is read when inputStream fails.
    val responseText = runCatching {
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrElse {
        connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { stream -> stream.readText() }.orEmpty()
    }
    val parsed = org.json.JSONObject(responseText)
    // Missing keys yield false and an empty message, so a reply without "success" counts as
    // failure.
    parsed.optBoolean("success", false) to parsed.optString("message", "")
} catch (exception: Throwable) {
    false to (exception.message ?: "Kategori olusturulamadi")
}
}
