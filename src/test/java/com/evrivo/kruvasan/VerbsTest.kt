/*
 * Drives the verbs and dictionary screens of WebViewActivity against LessonsServer. It checks a
 * verb's tenses, the verb's own audio and an example's audio by speaker, favourites and their
 * reload after a refusal, and a dictionary letter's entries. As in the stories tests, the server
 * rule runs first, and each test starts with players captured and a user signed in. The last test
 * calls nativeDictionarySelectFirstLetter directly on a plain state, without the UI.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evrivo.kruvasan.stubs.LessonsServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VerbsTest {
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    private lateinit var players: List<MediaPlayer>

    @Before
    fun signInWithAudio() {
        players = decodeEachFileAsOneSecond()
        signIn(lessons.server, compose.activity)
    }

    @Test
    fun aVerbOpensWithItsTensesPlaysItselfAndAnExampleAndBecomesAFavourite() {
        compose.tap("Fiiller")
        compose.tap("être · olmak")
        compose.waitForText("Passé composé · Geçmiş zaman")
        compose.onNodeWithText("nous sommes").assertExists()
        // The first Claire button and then the second Louis button. Each shows ▶ beside its
        // speaker once its audio plays.
        compose.tap("🔊 Claire", 0)
        compose.waitForText("▶ Claire")
        compose.tap("🔊 Louis", 1)
        compose.waitForText("▶ Louis")
        compose.tap("☆ Favorilere ekle")
        compose.waitForEnabled("★ Favoriden çıkar", 1)
        // The favourite is stored under the id "etre", without the accent.
        assertEquals(listOf("etre"), runBlocking { compose.activity.fetchFavoriteIds(compose.activity) })
        compose.tap("‹ Fiiller")
        // Back in the list, the favourite verb carries ★.
        compose.waitForText("★ être · olmak")
        // Two playbacks made two players, and leaving the verb released both.
        assertEquals(2, players.size)
        players.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }

    @Test
    fun audioThatCantBeHadShowsTheFailedFlagAndKey() {
        // Removes every verb and example audio file of avoir, so each fetch fails with its own
        // message.
        lessons.server.files.keys.removeIf { it.startsWith("/audio/verbs/avoir_") || it.startsWith("/audio/examples/avoir_") }
        compose.tap("Fiiller")
        compose.tap("avoir · sahip olmak")
        compose.tap("🔊 Louis", 0)
        compose.waitForText("Ses alınamadı")
        compose.tap("🔊 Claire", 1)
        compose.waitForText("Örnek sesi alınamadı")
    }

    @Test
    fun aRefusedFavouriteReloadsTheStoredFavourites() {
        compose.tap("Fiiller")
        compose.tap("aller · gitmek")
        // Stores etre as a favourite out of the screen's sight, so only a reload can show it.
        runBlocking { compose.activity.setFavoriteVerb(compose.activity, "etre", true) }
        // The server no longer knows aller, so the favourite request is refused.
        lessons.server.verbs.remove("aller")
        compose.tap("☆ Favorilere ekle")
        // The refusal leaves aller's button back at "add".
        compose.waitForEnabled("☆ Favorilere ekle", 1)
        compose.tap("‹ Fiiller")
        // The reloaded list shows être starred and aller without a star.
        compose.waitForText("★ être · olmak")
        compose.onNodeWithText("aller · gitmek").assertExists()
    }

    @Test
    fun theDictionaryShowsTheEntriesOfAChosenLetterInOrder() {
        compose.tap("Sözlük")
        compose.waitForText("[A]")
        compose.tap("M")
        compose.waitForText("[M]")
        // Listed in the expected order, with mère after merci. Their tops on screen must already
        // be sorted.
        val tops = listOf("main · el", "maison · ev", "merci · teşekkürler", "mère · anne")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // Entries of other letters are no longer shown.
        compose.onNodeWithText("ami · arkadaş").assertDoesNotExist()
    }

    @Test
    fun aLetterNoLongerInTheListIsReplacedByTheFirst() {
        val selected = mutableStateOf("Z")
        // "Z" is not in the list, so the first letter, A, replaces it.
        runBlocking { nativeDictionarySelectFirstLetter(listOf("A", "B"), selected) }
        assertEquals("A", selected.value)
        // An empty list leaves the selection as it was.
        runBlocking { nativeDictionarySelectFirstLetter(emptyList(), selected) }
        assertEquals("A", selected.value)
    }
}
