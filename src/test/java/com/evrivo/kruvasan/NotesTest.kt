package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
        compose.onNodeWithText("Notlar").performClick()
    }

    private fun type(hint: String, text: String, dialog: Boolean = false) {
        compose.waitForIdle()
        val field = onView(withHint(hint))
        (if (dialog) field.inRoot(isDialog()) else field).perform(replaceText(text))
    }

    private fun click(text: String, index: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].apply { runCatching { performScrollTo() } }.performClick()

    private fun writeInEditor(title: String, content: String, sentence: Boolean = false) {
        click("Yeni not")
        if (sentence) {
            click("Şablon: Not")
            click("Cümle")
        }
        type("Not başlığı", title, dialog = true)
        type("Not metni", content, dialog = true)
        click("Kaydet")
    }

    @Test
    fun notesAreWrittenEditedAndDeleted() {
        type("Başlık", "Bonjour")
        type("İçerik", "Selam, günaydın")
        click("Notu kaydet")
        compose.waitForText("Not: Bonjour")
        writeInEditor("Je suis étudiant", "Ben öğrenciyim", sentence = true)
        compose.waitForText("Cümle: Je suis étudiant")
        click("Düzenle", 0)
        type("Not başlığı", "Bonjour à tous", dialog = true)
        click("Kaydet")
        compose.waitForText("Not: Bonjour à tous")
        click("Sil", 1)
        click("Evet, sil")
        compose.waitFor { compose.onAllNodesWithText("Cümle: Je suis étudiant").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Not: Bonjour à tous").assertExists()
    }

    @Test
    fun categoriesAreMadeRenamedGivenANoteWhichIsMovedAndTakenOut() {
        type("Başlık", "Aller")
        click("Notu kaydet")
        compose.waitForText("Not: Aller")
        click("Kategoriler")
        listOf("Fiiller", "Sözcükler").forEach { name ->
            click("Yeni kategori")
            type("Kategori adı", name, dialog = true)
            click("Kaydet")
            compose.waitForText("$name (0)")
        }
        click("Yeniden adlandır", 0)
        type("Kategori adı", "Düzensiz fiiller", dialog = true)
        click("Kaydet")
        compose.waitForText("Düzensiz fiiller (0)")
        click("Tüm notlar")
        click("Kategoriye ekle")
        click("Düzensiz fiiller")
        compose.waitForText("Kategoriler: Düzensiz fiiller")
        click("Kategoriler")
        click("Taşı")
        click("Sözcükler")
        compose.waitForText("Sözcükler (1)")
        compose.onNodeWithText("Düzensiz fiiller (0)").assertExists()
        click("Çıkar")
        compose.waitForText("Sözcükler (0)")
    }

    @Test
    fun aSentenceIsKeptByItsIdAndByItsFingerprint() {
        writeInEditor("Il pleut", "Yağmur yağıyor", sentence = true)
        compose.waitForText("Cümle: Il pleut")
        val types = compose.activity.getSharedPreferences("kruvasan_note_types", Context.MODE_PRIVATE)
        assertEquals("sentence", types.getString("fp_Il pleut\u0001Yağmur yağıyor", null))
        val id = types.all.keys.single { !it.startsWith("fp_") }
        assertEquals("sentence", types.getString(id, null))
        types.edit().remove(id).commit()
        click("Ana Sayfa")
        click("Notlar")
        compose.waitForText("Cümle: Il pleut")
    }

    @Test
    fun aRefusedSaveKeepsTheEditorAndARefusedMoveKeepsTheMove() {
        writeInEditor("", "")
        compose.waitForText("Boş not kaydedilemez")
        compose.onNodeWithText("Not başlığı").assertDoesNotExist()
        compose.onNodeWithText("Kaydet").assertExists()
        click("İptal")

        val activity = compose.activity
        val (noteId, fromId) = runBlocking {
            val note = saveNote(activity, null, "note", "Venir", "Gelmek").third
            createNoteCategory(activity, "Fiiller")
            createNoteCategory(activity, "Sözcükler")
            val from = activity.fetchNotes(activity).categories.first { it.name == "Fiiller" }.id
            assignNoteToCategory(activity, note, from)
            note to from
        }
        click("Ana Sayfa")
        click("Notlar")
        click("Kategoriler")
        compose.waitForText("Fiiller (1)")
        click("Taşı")
        runBlocking { moveNoteCategory(activity, noteId, fromId, 0) }
        click("Sözcükler")
        compose.waitForText("Not bu kategoride değil")
        compose.onNodeWithText("Taşınacak kategori").assertExists()
    }
}
