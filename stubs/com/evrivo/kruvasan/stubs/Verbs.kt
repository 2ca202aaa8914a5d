// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import com.evrivo.kruvasan.stubs.LessonsServer.Companion.json
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * api/favorites.php, each user's favourite verbs, and the audio of the verbs and their examples,
 * for the verbs that the app ships (src/main/assets/verbs.json), read aloud by two speakers.
 */
internal fun LessonsServer.verbRoutes() {
    val favorites = ConcurrentHashMap<String, MutableSet<String>>()
    val catalogue = JSONArray(File("src/main/assets/verbs.json").readText())
    for (i in 0 until catalogue.length()) {
        val verb = catalogue.getJSONObject(i)
        val id = verb.getString("id")
        verbs += id
        listOf("Claire", "Louis").forEachIndexed { n, speaker ->
            files["/audio/verbs/${id}_$speaker.wav"] = toneWav(330 + 110 * n)
            val tenses = verb.getJSONArray("tenses")
            for (t in 0 until tenses.length()) {
                val tense = tenses.getJSONObject(t)
                for (e in 0 until tense.getJSONArray("examples").length()) {
                    files["/audio/examples/${id}_${tense.getString("id")}_${e}_$speaker.wav"] = toneWav(550 + 110 * n)
                }
            }
        }
    }
    route("/api/favorites.php") { call ->
        signedIn(call) { user ->
            val set = favorites.getOrPut(user.username) { ConcurrentHashMap.newKeySet() }
            val body = call.json()
            val id = body.optString("verb_id")
            when {
                call.method == "GET" -> json(200, JSONObject().put("success", true).put("ids", JSONArray(set.toList())))
                id !in verbs -> json(404, "success" to false, "message" to "Fiil bulunamadı")
                body.optBoolean("favorite") -> json(200, "success" to true).also { set.add(id) }
                else -> json(200, "success" to true).also { set.remove(id) }
            }
        }
    }
}
