// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import com.evrivo.kruvasan.stubs.LessonsServer.Companion.json
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal class Story(val id: String, val title: String, val text: String)

/** The server's stories, read aloud by two speakers; each recording is served at two URLs. */
internal val stories = listOf(
    Story("1", "Le petit café", "Chaque matin, Léa boit un café au coin de la rue.\nHer sabah Léa sokağın köşesinde bir kahve içer."),
    Story("2", "Au marché", "Samedi, nous achetons des pommes au marché.\nCumartesi pazardan elma alırız."),
)
internal val storySpeakers = listOf("Claire", "Louis")

internal fun storyAudioPaths(story: Story, speaker: String) =
    listOf("/audio/stories/", "/audio/mirror/stories/").map { "$it${story.id}_${speaker.lowercase()}.wav" }

/** api/stories.php, the story favourites of each user, and the stories' audio files. */
internal fun LessonsServer.storyRoutes() {
    val favorites = ConcurrentHashMap<String, MutableSet<String>>()
    stories.forEach { story ->
        storySpeakers.forEachIndexed { n, speaker ->
            storyAudioPaths(story, speaker).forEach { files[it] = toneWav(440 + 110 * n) }
        }
    }
    route("/api/stories.php") {
        json(200, JSONObject().put("success", true).put("items", JSONArray(stories.map { story ->
            JSONObject().put("id", story.id).put("title", story.title).put("text", story.text)
                .put("audio", JSONObject(storySpeakers.associateWith { speaker ->
                    JSONArray(storyAudioPaths(story, speaker).map { "https://${LessonsHost.HOST}$it" })
                }))
        })))
    }
    route("/get-story-favorites.php") { call ->
        signedIn(call) { user ->
            val ids = favorites[user.username].orEmpty().toList()
            LessonsServer.Reply(200, "application/json", JSONArray(ids).toString().toByteArray())
        }
    }
    route("/add-story-favorite.php") { call ->
        signedIn(call) { user ->
            val form = call.form()
            val id = form["story_id"].orEmpty()
            val set = favorites.getOrPut(user.username) { ConcurrentHashMap.newKeySet() }
            when {
                stories.none { it.id == id } -> LessonsServer.Reply(404, "text/plain", "Hikaye bulunamadı".toByteArray())
                form["action"] == "add" -> LessonsServer.Reply(200, "text/plain", "OK".toByteArray()).also { set.add(id) }
                form["action"] == "remove" -> LessonsServer.Reply(200, "text/plain", "OK".toByteArray()).also { set.remove(id) }
                else -> LessonsServer.Reply(400, "text/plain", "Bilinmeyen işlem".toByteArray())
            }
        }
    }
}
