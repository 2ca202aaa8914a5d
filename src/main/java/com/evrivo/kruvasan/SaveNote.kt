/*
 * Creates or updates a note through the notes endpoint and returns the success flag, the server
 * message and the note id. On the IO dispatcher it reads the stored access token and builds a JSON
 * save request. It sends that request with the bearer token and any WebView cookies, then parses
 * the reply. An error anywhere, including a reply that cannot be parsed, yields false, the error
 * text and id 0.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveNote(
    context: Context,
    noteId: Int?,
    noteType: String,
    title: String,
    content: String
): Triple<Boolean, String, Int> = withContext(Dispatchers.IO) {
    runCatching {
        val accessToken = context
            .getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()

        val body = JSONObject()
            .put("action", "save")
            .put("note_type", noteType)
            .put("title", title)
            .put("content", content)
            .apply {
                // Only a positive id is sent, so null, 0 or a negative value leaves the key out of
                // the body entirely.
                if (noteId != null && noteId > 0) put("id", noteId)
            }

        val connection = (URL(NOTES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            if (accessToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            CookieManager.getInstance().getCookie(NOTES_API_URL)?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
        }

        connection.outputStream.use { stream ->
            stream.write(body.toString().toByteArray(Charsets.UTF_8))
        }

        // On a failed response, fall back to the error body (or empty text if there is none)
        val text = runCatching {
            connection.inputStream.bufferedReader().use { it.readText() }
        }.getOrElse {
            connection.errorStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
        }

        val json = JSONObject(text)
        // When the reply has no id, the passed id is kept, or 0 if it was null. For example,
        // saving note 7 with a reply that lacks an id returns 7.
        Triple(
            json.optBoolean("success", false),
            json.optString("message", ""),
            json.optInt("id", noteId ?: 0)
        )
    }.getOrElse {
        // The id is 0 here even when an existing noteId was passed in, so callers cannot read the
        // original id from a failed result.
        Triple(false, it.message ?: "Not kaydedilemedi", 0)
    }
}
