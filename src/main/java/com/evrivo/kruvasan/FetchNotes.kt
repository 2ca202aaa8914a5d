/*
 * Loads notes and their categories from the notes endpoint on the IO dispatcher and builds an
 * EvrivoNotesData from the JSON. The request sends the stored access token and any WebView cookies
 * for that URL. Each note's type is taken from a locally saved override, looked up by id and then
 * by a title/content key, before the backend's note_type is considered. Any exception, or a
 * response without success set to true, yields an empty EvrivoNotesData().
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

/**
 * activity defaults to the receiver and is used only for its toIntList calls.
 */
internal suspend fun WebViewActivity.fetchNotes(
    context: Context,
    activity: WebViewActivity = this
): WebViewActivity.EvrivoNotesData = withContext(Dispatchers.IO) {
    // Because the whole body is wrapped, a network failure, malformed JSON or a non-object element
    // in either array reaches the getOrElse below and returns empty data.
    runCatching {
        // A missing or blank token leaves out the Authorization header instead of sending an empty
        // bearer value.
        val token = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).getString("access_token", "") ?: ""
        val conn = (URL(NOTES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            CookieManager.getInstance().getCookie(NOTES_API_URL)?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        // An HTTP error status makes inputStream throw, so the error body is parsed instead. If
        // there is no error body either, text is empty, JSONObject throws, and the result is empty
        // data.
        val text = runCatching { conn.inputStream.bufferedReader().use { it.readText() } }
            .getOrElse { conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty() }
        val root = JSONObject(text)
        if (!root.optBoolean("success", false)) {
            return@runCatching WebViewActivity.EvrivoNotesData()
        }
        val arr = root.optJSONArray("notes") ?: JSONArray()
        val catArr = root.optJSONArray("categories") ?: JSONArray()
        val prefs = context.getSharedPreferences("kruvasan_note_types", Context.MODE_PRIVATE)
        val notes = mutableListOf<WebViewActivity.EvrivoNote>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val id = item.optInt("id")
            val backendType = item.optString("note_type", "")
            val fp = "fp_" + item.optString("title").trim() + "\u0001" + item.optString("content").trim()
            val localType = prefs.getString(id.toString(), null) ?: prefs.getString(fp, null) ?: ""
            // If either source says sentence, the note is a sentence. Any other value, including
            // an empty or unknown type, becomes note.
            val type = when {
                localType == "sentence" -> "sentence"
                backendType == "sentence" -> "sentence"
                else -> "note"
            }
            notes.add(
                WebViewActivity.EvrivoNote(
                    id = id,
                    type = type,
                    title = item.optString("title"),
                    content = item.optString("content"),
                    updatedAt = item.optString("updated_at"),
                    categories = activity.toIntList(item.optJSONArray("category_ids"))
                )
            )
        }
        val categories = mutableListOf<WebViewActivity.EvrivoNoteCategory>()
        for (i in 0 until catArr.length()) {
            val item = catArr.getJSONObject(i)
            categories.add(
                WebViewActivity.EvrivoNoteCategory(
                    id = item.optInt("id"),
                    name = item.optString("name"),
                    noteIds = activity.toIntList(item.optJSONArray("note_ids"))
                )
            )
        }
        WebViewActivity.EvrivoNotesData(
            notes = notes,
            categories = categories.filter { it.id > 0 && it.name.isNotBlank() }
        )
    }.getOrElse {
        WebViewActivity.EvrivoNotesData()
    }
}
