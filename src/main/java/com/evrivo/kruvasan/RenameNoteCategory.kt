/*
 * Sends a request to rename a note category to the notes endpoint and reports what the server
 * replies. It runs on the IO dispatcher and reads the stored access token. It posts a JSON body
 * holding the category id and the new name, with the bearer token and any WebView cookies for that
 * URL attached. It then parses the reply's success flag and message. Any thrown error, including a
 * reply that cannot be parsed, becomes false plus the error text.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun renameNoteCategory(
    context: Context,
    categoryId: Int,
    name: String
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    runCatching {
        val accessToken = context
            .getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
            .getString("access_token", "")
            .orEmpty()

        val body = JSONObject()
            .put("action", "rename_category")
            .put("category_id", categoryId)
            .put("name", name)

        val connection = (URL(NOTES_API_URL)
            .openConnection() as HttpURLConnection)
            .apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // A blank or missing token sends no Authorization header, so the request relies on
                // cookies alone.
                if (accessToken.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }
                CookieManager.getInstance().getCookie(NOTES_API_URL)?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("Cookie", it)
                }
            }

        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // On a failed response, fall back to the error body (or empty text if there is none)
        val text = runCatching {
            connection.inputStream.bufferedReader().use { it.readText() }
        }.getOrElse {
            connection.errorStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
        }

        // An empty reply, when there is no body and no error stream, makes this constructor throw,
        // and the outer catch turns that into a failure result.
        val json = JSONObject(text)
        json.optBoolean("success", false) to json.optString("message", "")
    }.getOrElse {
        // Falls back to a fixed message when the exception carries none.
        false to (it.message ?: "Kategori guncellenemedi")
    }
}
