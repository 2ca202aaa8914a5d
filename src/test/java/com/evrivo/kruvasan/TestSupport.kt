package com.evrivo.kruvasan

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import com.evrivo.kruvasan.stubs.LessonsServer
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Waits until condition holds. The app's requests run on other threads, out of Compose's sight:
 * under the test rule an effect resumes on the thread that ends its request and writes its state
 * there. Each round first gives such work a moment to land while the main thread is still, since a
 * write that lands during a recomposition was seen to be missed, then hands the writes to Compose
 * and lets the main looper run.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        Thread.sleep(20)
        Snapshot.sendApplyNotifications()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out; the screen shows:\n" + onRoot().printToString() }
    }
}

/** Clicks the index-th clickable node with the text, scrolled into view where it can be. */
fun ComposeTestRule.tap(text: String, index: Int = 0) =
    onAllNodes(hasText(text) and hasClickAction())[index].apply { runCatching { performScrollTo() } }.performClick()

/** Waits until count nodes with the text can be clicked, as when a request they wait on is over. */
fun ComposeTestRule.waitForEnabled(text: String, count: Int) =
    waitFor { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().size == count }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Robolectric's MediaPlayer stands in for the device's decoder: each file decodes as 1 s of sound.
 * Returns the players that the app creates, in order.
 */
fun decodeEachFileAsOneSecond(): List<MediaPlayer> {
    val players = mutableListOf<MediaPlayer>()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    return players
}

/** A signed-in user, as after the sign-in form: known to the server, with its token stored. */
fun signIn(server: LessonsServer, context: Context, username: String = "ayse") {
    server.users[username] = LessonsServer.User(username, "Ayşe", "$username@example.com", "", "gizli")
    server.tokens["token-$username"] = username
    context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).edit()
        .putString("access_token", "token-$username").commit()
}
