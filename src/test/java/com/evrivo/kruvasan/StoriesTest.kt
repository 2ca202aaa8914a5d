/*
 * Drives the stories screen of WebViewActivity against LessonsServer. It covers favourites, the
 * rollback of a refused favourite, a speaker's audio with its later URLs, speed, seeking and
 * release. The server rule is ordered before the Compose rule, so the server is listening and the
 * app's host points at it when the activity starts. Before each test, players are captured, a user
 * is signed in and the list is opened.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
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
class StoriesTest {
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    private lateinit var players: List<MediaPlayer>

    @Before
    fun openStories() {
        // Hooks player creation before any playback, so players holds every MediaPlayer the app
        // makes.
        players = decodeEachFileAsOneSecond()
        signIn(lessons.server, compose.activity)
        compose.tap("Hikayeler")
        compose.waitForText("Le petit café")
    }


    @Test
    fun aStoryIsMadeAFavouriteAndBack() {
        // Index 1 is the second story's button, and the server's favourites then read ["2"].
        compose.tap("☆ Favorilere ekle", 1)
        compose.waitForEnabled("★ Favoriden çıkar", 1)
        assertEquals(listOf("2"), runBlocking { fetchStoryFavoriteIds(compose.activity) })
        compose.tap("★ Favoriden çıkar")
        // Two enabled add buttons again show that the removal request has finished.
        compose.waitForEnabled("☆ Favorilere ekle", 2)
        assertEquals(emptyList<String>(), runBlocking { fetchStoryFavoriteIds(compose.activity) })
    }

    @Test
    fun aRefusedFavouriteIsRolledBack() {
        // With no tokens, the server answers the favourite request as an invalid session.
        lessons.server.tokens.clear()
        compose.tap("☆ Favorilere ekle", 0)
        compose.waitForEnabled("☆ Favorilere ekle", 2)
    }

    @Test
    fun aSpeakerIsPlayedFromTheNextUrlAtTheChosenSpeedSoughtAndReleased() {
        // Louis's first URL is gone, so playback has to come from a later one.
        lessons.server.files.remove("/audio/stories/1_louis.wav")
        compose.tap("Oku ve dinle")
        compose.tap("Louis")
        compose.tap("Dinle")
        compose.waitForText("Duraklat")
        // single() also checks that exactly one player was created.
        val player = players.single()
        compose.tap("1.5x")
        compose.waitForText("• 1.5x")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        compose.waitFor { player.currentPosition >= 600 }
        compose.tap("Duraklat")
        compose.waitForText("Dinle")
        compose.tap("‹ Hikayeler")
        compose.waitForText("Le petit café")
        // Leaving the story released the player, which its shadow shows as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun pastTheLastUrlOfASpeakerTheStoryShowsFailed() {
        // Both the first and the mirror URL of Claire's audio are removed, leaving none to try.
        listOf("/audio/stories/1_claire.wav", "/audio/mirror/stories/1_claire.wav").forEach { lessons.server.files.remove(it) }
        compose.tap("Oku ve dinle")
        compose.tap("Dinle")
        compose.waitForText("Ses çalınamadı")
    }
}
