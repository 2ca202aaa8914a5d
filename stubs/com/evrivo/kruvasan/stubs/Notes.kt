// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import com.evrivo.kruvasan.stubs.LessonsServer.Companion.json
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Each user's notes and note categories. The server keeps no note type: every note is a "note". */
internal class Notebook {
    class Note(val id: Int, var title: String, var content: String, var updatedAt: String)
    class Category(val id: Int, var name: String, val noteIds: MutableSet<Int> = linkedSetOf())

    val notes = linkedMapOf<Int, Note>()
    val categories = linkedMapOf<Int, Category>()
}

/** api/notes.php: GET lists; POST runs the action in the JSON body on the user's notebook. */
internal fun LessonsServer.notesRoutes() {
    val notebooks = ConcurrentHashMap<String, Notebook>()
    val ids = AtomicInteger()
    fun refuse(message: String) = json(400, "success" to false, "message" to message)
    fun done(message: String, id: Int? = null) = json(200, "success" to true, "message" to message, "id" to id)

    route("/api/notes.php") { call ->
        signedIn(call) { user ->
            val book = notebooks.getOrPut(user.username) { Notebook() }
            synchronized(book) {
                val body = call.json()
                val note = book.notes[body.optInt("id", body.optInt("note_id"))]
                val category = book.categories[body.optInt("category_id", body.optInt("from_category_id"))]
                val name = body.optString("name").trim()
                when (if (call.method == "GET") "list" else body.optString("action")) {
                    "list" -> json(200, JSONObject().put("success", true)
                        .put("notes", JSONArray(book.notes.values.map { n ->
                            JSONObject().put("id", n.id).put("title", n.title).put("content", n.content)
                                .put("note_type", "note").put("updated_at", n.updatedAt)
                                .put("category_ids", JSONArray(book.categories.values.filter { n.id in it.noteIds }.map { it.id }))
                        }))
                        .put("categories", JSONArray(book.categories.values.map { c ->
                            JSONObject().put("id", c.id).put("name", c.name).put("note_ids", JSONArray(c.noteIds.toList()))
                        })))
                    "save" -> {
                        val title = body.optString("title")
                        val content = body.optString("content")
                        when {
                            body.has("id") && note == null -> refuse("Not bulunamadı")
                            title.isBlank() && content.isBlank() -> refuse("Boş not kaydedilemez")
                            else -> {
                                val saved = note ?: Notebook.Note(ids.incrementAndGet(), "", "", "").also { book.notes[it.id] = it }
                                saved.title = title
                                saved.content = content
                                saved.updatedAt = LocalDateTime.now().withNano(0).toString()
                                done("Not kaydedildi", saved.id)
                            }
                        }
                    }
                    "delete" -> if (note == null) refuse("Not bulunamadı") else {
                        book.notes.remove(note.id)
                        book.categories.values.forEach { it.noteIds.remove(note.id) }
                        done("Not silindi")
                    }
                    "create_category" -> if (name.isBlank()) refuse("Kategori adı boş olamaz") else {
                        val created = Notebook.Category(ids.incrementAndGet(), name)
                        book.categories[created.id] = created
                        done("Kategori oluşturuldu", created.id)
                    }
                    "rename_category" -> when {
                        category == null -> refuse("Kategori bulunamadı")
                        name.isBlank() -> refuse("Kategori adı boş olamaz")
                        else -> done("Kategori güncellendi").also { category.name = name }
                    }
                    "assign_category" -> if (note == null || category == null) refuse("Not ya da kategori bulunamadı") else {
                        category.noteIds.add(note.id)
                        done("Not kategoriye eklendi")
                    }
                    "move_category" -> {
                        val target = book.categories[body.optInt("to_category_id")]
                        when {
                            note == null || category == null || note.id !in category.noteIds -> refuse("Not bu kategoride değil")
                            body.optInt("to_category_id") != 0 && target == null -> refuse("Kategori bulunamadı")
                            else -> {
                                category.noteIds.remove(note.id)
                                target?.noteIds?.add(note.id)
                                done(if (target == null) "Not kategoriden çıkarıldı" else "Not taşındı")
                            }
                        }
                    }
                    else -> refuse("Bilinmeyen işlem")
                }
            }
        }
    }
}
