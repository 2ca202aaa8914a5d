package com.evrivo.kruvasan

import android.content.Context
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

/**
 * Waits until condition holds. The app's requests run on other threads and come back through the
 * main looper, out of Compose's sight, so each round lets the main looper run.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out; the screen shows:\n" + onRoot().printToString() }
        Thread.sleep(20)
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

/** A signed-in user, as after the sign-in form: known to the server, with its token stored. */
fun signIn(server: LessonsServer, context: Context, username: String = "ayse") {
    server.users[username] = LessonsServer.User(username, "Ayşe", "$username@example.com", "", "gizli")
    server.tokens["token-$username"] = username
    context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).edit()
        .putString("access_token", "token-$username").commit()
}
