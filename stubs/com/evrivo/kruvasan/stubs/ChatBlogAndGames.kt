// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import com.evrivo.kruvasan.stubs.LessonsServer.Companion.json
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * api/ai_chat.php: each token's history and the messages left of the limit, refused past it. The
 * assistant can't be had here; its stand-in answers from the dictionary that the app ships,
 * translating the words of the message that it knows.
 */
internal fun LessonsServer.chatRoutes() {
    val histories = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val dictionary = JSONArray(File("src/main/assets/dictionary.json").readText()).let { items ->
        (0 until items.length()).associate { items.getJSONObject(it).getString("fr") to items.getJSONObject(it).getString("tr") }
    }
    fun answer(message: String): String {
        val known = message.lowercase().split(Regex("[^\\p{L}]+")).distinct().mapNotNull { word -> dictionary[word]?.let { "$word: $it" } }
        return if (known.isEmpty()) "Bu mesajdaki kelimeleri sözlükte bulamadım." else known.joinToString(", ")
    }
    route("/api/ai_chat.php") { call ->
        signedIn(call) { _ ->
            val history = histories.getOrPut(call.token) { mutableListOf() }
            synchronized(history) {
                fun reply(status: Int, success: Boolean, message: String) = json(status, JSONObject()
                    .put("success", success).put("message", message).put("messages", JSONArray(history))
                    .put("remaining", chatLimit - history.count { it.getString("role") == "user" }).put("limit", chatLimit))
                val message = call.json().optString("message").trim()
                when {
                    call.method == "GET" -> reply(200, true, "")
                    message.isEmpty() -> reply(400, false, "Boş mesaj gönderilemez")
                    history.count { it.getString("role") == "user" } >= chatLimit -> reply(429, false, "Mesaj hakkın doldu")
                    else -> {
                        history += JSONObject().put("role", "user").put("content", message)
                        history += JSONObject().put("role", "assistant").put("content", answer(message))
                        reply(200, true, "")
                    }
                }
            }
        }
    }
}

/** blog.php?format=json: the server's articles, with the images that it makes itself. */
internal fun LessonsServer.blogRoutes() {
    val articles = listOf(
        Triple("1", "Fransızcada selamlaşma", "2026-12-01"),
        Triple("2", "Passé composé ne zaman kullanılır?", "2026-12-08"),
    )
    articles.forEachIndexed { n, (id, _, _) -> files["/images/blog/$id.png"] = LessonsServer.Reply(200, "image/png", solidPng(if (n == 0) 0xFF2E7D32.toInt() else 0xFF1565C0.toInt())) }
    route("/blog.php") { call ->
        if (call.query["format"] != "json") return@route json(404, "success" to false, "message" to "Bulunamadi")
        json(200, JSONObject().put("success", true).put("articles", JSONArray(articles.map { (id, title, date) ->
            JSONObject().put("id", id).put("title", title).put("date", date)
                .put("image", "https://${LessonsHost.HOST}/images/blog/$id.png")
                .put("url", "https://${LessonsHost.HOST}/blog-post.php?id=$id")
        })))
    }
}

/** game-score.php: the scores of each user's finished games, kept in the order they come. */
internal fun LessonsServer.gameRoutes() {
    route("/game-score.php") { call ->
        signedIn(call) { user ->
            val body = call.json()
            if (body.optString("game").isBlank()) return@signedIn json(400, "success" to false, "message" to "Oyun adı eksik")
            scores += Triple(user.username, body.optString("game"), body.optInt("score"))
            json(200, "success" to true, "message" to "Puan kaydedildi")
        }
    }
}
