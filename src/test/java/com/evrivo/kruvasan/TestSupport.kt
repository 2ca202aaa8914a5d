package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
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

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A signed-in user, as after the sign-in form: known to the server, with its token stored. */
fun signIn(server: LessonsServer, context: Context, username: String = "ayse") {
    server.users[username] = LessonsServer.User(username, "Ayşe", "$username@example.com", "", "gizli")
    server.tokens["token-$username"] = username
    context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).edit()
        .putString("access_token", "token-$username").commit()
}
