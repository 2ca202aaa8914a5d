/*
 * Robolectric Compose tests for the AI chat and the blog, run against the LessonsServerRule stub
 * and signed in before each test. The chat tests check the remaining message counter and the
 * server's refusal once the limit is reached. The blog tests check that the list and its images
 * still show after the server stops, that opening an article loads its page in the WebView, and
 * the message when the first refresh fails.
 */
package com.evrivo.kruvasan

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.evrivo.kruvasan.stubs.LessonsServerRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatAndBlogTest {
    /**
     * Order 0 makes the server rule the outer one, so the stub server is up before the activity
     * launches and is stopped only after it.
     */
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    @Before
    fun signInFirst() = signIn(lessons.server, compose.activity)

    /**
     * Types into the field labelled "Mesajın" and taps "Gönder".
     */
    private fun send(message: String) {
        compose.onNodeWithText("Mesajın").performTextInput(message)
        compose.tap("Gönder")
    }

    @Test
    fun twoMessagesAreAnsweredAndCountedDown() {
        compose.tap("AI Sohbet")
        compose.waitForText("Kalan mesaj: 5 / 5")
        // Matching both the text and a click action picks the button itself, which stays disabled
        // while the field is empty.
        compose.onNode(hasText("Gönder") and hasClickAction()).assertIsNotEnabled()
        send("Bonjour mon ami")
        // The stub answers each known word with its gloss, so each message uses up one of the 5.
        compose.waitForText("AI: bonjour: merhaba, ami: arkadaş")
        compose.waitForText("Kalan mesaj: 4 / 5")
        send("Merci !")
        compose.waitForText("AI: merci: teşekkürler")
        compose.waitForText("Kalan mesaj: 3 / 5")
        compose.onNodeWithText("Sen: Bonjour mon ami").assertExists()
    }

    @Test
    fun pastTheLimitTheServersRefusalShows() {
        // Set before the chat opens, so the counter shows "0 / 1" after the first message.
        lessons.server.chatLimit = 1
        compose.tap("AI Sohbet")
        send("chat")
        compose.waitForText("Kalan mesaj: 0 / 1")
        send("eau")
        compose.waitForText("Mesaj hakkın doldu")
        // The check uses a substring, so any reply text starting with the gloss would fail the
        // test.
        compose.onNodeWithText("AI: eau: su", substring = true).assertDoesNotExist()
    }

    /**
     * Waits until exactly count image nodes exist, not just at least count.
     */
    private fun waitForImages(count: Int) = compose.waitFor {
        compose.onAllNodesWithContentDescription("Blog görseli").fetchSemanticsNodes().size == count
    }

    @Test
    fun theBlogShowsItsArticlesWithImagesAlsoAfterTheServerIsGoneAndOpensOne() {
        compose.tap("Blog")
        compose.waitForText("Guncel")
        compose.onNodeWithText("Passé composé ne zaman kullanılır?").assertExists()
        waitForImages(2)
        // The server is stopped here, so the next blog visit must show the stored list with its
        // two images and the notice text.
        lessons.server.stop()
        compose.tap("Ana Sayfa")
        compose.tap("Blog")
        compose.waitForText("Son kayitli bloglar gosteriliyor")
        compose.onNodeWithText("Fransızcada selamlaşma").assertExists()
        waitForImages(2)
        compose.tap("Fransızcada selamlaşma")
        // The test waits for the WebView to exist, then compares the URL it last loaded through
        // Robolectric's shadow.
        compose.waitFor { compose.activity.webViewInstance.value != null }
        assertEquals("https://lessons.example/blog-post.php?id=1", shadowOf(compose.activity.webViewInstance.value).lastLoadedUrl)
    }

    @Test
    fun aFailedFirstRefreshSaysTheBlogCouldNotBeUpdated() {
        // Stopped before the blog was ever opened, so no stored list exists, only the failure
        // text.
        lessons.server.stop()
        compose.tap("Blog")
        compose.waitForText("Blog guncellenemedi")
    }
}
