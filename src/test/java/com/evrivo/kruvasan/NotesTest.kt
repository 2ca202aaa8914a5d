/*
 * Robolectric tests for the notes screen, which sign in and open "Notlar" first. The text fields
 * are Android Views, so type() finds them with Espresso by hint, in the dialog root when needed,
 * while taps and waits go through the Compose rule. The tests cover writing, editing and deleting
 * notes, making and renaming categories and moving notes between them, and how a sentence note's
 * type is kept in the kruvasan_note_types preferences. The last test covers refusals from the
 * server.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.withHint
import com.evrivo.kruvasan.stubs.LessonsServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    @Before
    fun openNotes() {
        signIn(lessons.server, compose.activity)
        compose.tap("Notlar")
    }

    /**
     * waitForIdle first lets pending composition finish, so Espresso finds the field that the last
     * tap opened.
     */
    private fun type(hint: String, text: String, dialog: Boolean = false) {
        compose.waitForIdle()
        val field = onView(withHint(hint))
        (if (dialog) field.inRoot(isDialog()) else field).perform(replaceText(text))
    }


    /**
     * Opens the editor dialog, switches the template from "Not" to "Cümle" when sentence is set,
     * fills both fields and saves.
     */
    private fun writeInEditor(title: String, content: String, sentence: Boolean = false) {
        compose.tap("Yeni not")
        if (sentence) {
            compose.tap("Şablon: Not")
            compose.tap("Cümle")
        }
        type("Not başlığı", title, dialog = true)
        type("Not metni", content, dialog = true)
        compose.tap("Kaydet")
    }

    @Test
    fun notesAreWrittenEditedAndDeleted() {
        // These fields sit on the notes screen itself, not in a dialog.
        type("Başlık", "Bonjour")
        type("İçerik", "Selam, günaydın")
        compose.tap("Notu kaydet")
        compose.waitForText("Not: Bonjour")
        writeInEditor("Je suis étudiant", "Ben öğrenciyim", sentence = true)
        compose.waitForText("Cümle: Je suis étudiant")
        compose.tap("Düzenle", 0)
        type("Not başlığı", "Bonjour à tous", dialog = true)
        compose.tap("Kaydet")
        compose.waitForText("Not: Bonjour à tous")
        compose.tap("Sil", 1)
        compose.tap("Evet, sil")
        // A wait is needed because the delete returns later, and the other note must remain.
        compose.waitFor { compose.onAllNodesWithText("Cümle: Je suis étudiant").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Not: Bonjour à tous").assertExists()
    }

    @Test
    fun categoriesAreMadeRenamedGivenANoteWhichIsMovedAndTakenOut() {
        type("Başlık", "Aller")
        compose.tap("Notu kaydet")
        compose.waitForText("Not: Aller")
        compose.tap("Kategoriler")
        listOf("Fiiller", "Sözcükler").forEach { name ->
            compose.tap("Yeni kategori")
            type("Kategori adı", name, dialog = true)
            compose.tap("Kaydet")
            compose.waitForText("$name (0)")
        }
        // The first category, "Fiiller", is renamed, and its count stays 0.
        compose.tap("Yeniden adlandır", 0)
        type("Kategori adı", "Düzensiz fiiller", dialog = true)
        compose.tap("Kaydet")
        compose.waitForText("Düzensiz fiiller (0)")
        compose.tap("Tüm notlar")
        compose.tap("Kategoriye ekle")
        compose.tap("Düzensiz fiiller")
        compose.waitForText("Kategoriler: Düzensiz fiiller")
        compose.tap("Kategoriler")
        // Moving the note from "Düzensiz fiiller" to "Sözcükler" shifts the count from one to the
        // other, and "Çıkar" then takes it out.
        compose.tap("Taşı")
        compose.tap("Sözcükler")
        compose.waitForText("Sözcükler (1)")
        compose.onNodeWithText("Düzensiz fiiller (0)").assertExists()
        compose.tap("Çıkar")
        compose.waitForText("Sözcükler (0)")
    }

    @Test
    fun aSentenceIsKeptByItsIdAndByItsFingerprint() {
        writeInEditor("Il pleut", "Yağmur yağıyor", sentence = true)
        compose.waitForText("Cümle: Il pleut")
        val types = compose.activity.getSharedPreferences("kruvasan_note_types", Context.MODE_PRIVATE)
        assertEquals("sentence", types.getString("fp_Il pleut\u0001Yağmur yağıyor", null))
        // Apart from fingerprint keys, only the note's id is stored, so this finds it.
        val id = types.all.keys.single { !it.startsWith("fp_") }
        assertEquals("sentence", types.getString(id, null))
        // commit writes at once; after reopening the screen the note still shows as "Cümle", kept
        // by its fingerprint alone.
        types.edit().remove(id).commit()
        compose.tap("Ana Sayfa")
        compose.tap("Notlar")
        compose.waitForText("Cümle: Il pleut")
    }

    @Test
    fun aRefusedSaveKeepsTheEditorAndARefusedMoveKeepsTheMove() {
        // An empty title and text are refused, and the refusal message shows while "Kaydet" is
        // still present.
        writeInEditor("", "")
        compose.waitForText("Boş not kaydedilemez")
        compose.onNodeWithText("Not başlığı").assertDoesNotExist()
        compose.onNodeWithText("Kaydet").assertExists()
        compose.tap("İptal")

        val activity = compose.activity
        // The data is made through the app's own functions, bypassing the UI; the third value of
        // saveNote's result is used as the note id.
        val (noteId, fromId) = runBlocking {
            val note = saveNote(activity, null, "note", "Venir", "Gelmek").third
            createNoteCategory(activity, "Fiiller")
            createNoteCategory(activity, "Sözcükler")
            val from = activity.fetchNotes(activity).categories.first { it.name == "Fiiller" }.id
            assignNoteToCategory(activity, note, from)
            note to from
        }
        compose.tap("Ana Sayfa")
        compose.tap("Notlar")
        compose.tap("Kategoriler")
        compose.waitForText("Fiiller (1)")
        compose.tap("Taşı")
        // After "Taşı" is tapped, the note's category is changed directly, so the screen's move is
        // refused and the target chooser stays open.
        runBlocking { moveNoteCategory(activity, noteId, fromId, 0) }
        compose.tap("Sözcükler")
        compose.waitForText("Not bu kategoride değil")
        compose.onNodeWithText("Taşınacak kategori").assertExists()
    }
}
