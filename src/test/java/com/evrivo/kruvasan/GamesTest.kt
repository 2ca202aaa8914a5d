/*
 * Robolectric Compose tests for the three games, run against the LessonsServerRule stub after
 * signing in and opening "Oyunlar". passTime moves the Compose test clock, which drives round
 * changes, feedback delays and the game timer. Each test plays a fixed mix of right and wrong
 * answers, and waitForTheEnd then checks that the final score was saved on the server exactly once
 * and that exactly one tone played.
 */
package com.evrivo.kruvasan

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.evrivo.kruvasan.stubs.LessonsServerRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    /**
     * A getter, so it reads the words of the activity that is current when it is used.
     */
    private val words get() = compose.activity.bundledGameWords

    @Before
    fun openGames() {
        signIn(lessons.server, compose.activity)
        compose.tap("Oyunlar")
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * advanceTimeBy moves the Compose test clock, and waitForIdle lets the recompositions it
     * triggers finish before the next check.
     */
    private fun passTime(millis: Long) {
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    private fun waitForTheEnd(game: String, score: Int) {
        compose.waitForText("Oyun bitti! Puanın: $score")
        // The finish sound plays once the score is saved.
        compose.waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        // Five more seconds pass before the checks, so a second save or a second tone would be
        // caught.
        passTime(5_000)
        assertEquals(listOf(Triple("ayse", game, score)), lessons.server.scores)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun matchingDealsANewRoundScoresNothingForAWrongPairAndSavesOnceWhenTimeRunsOut() {
        compose.tap("Eşleştirme")
        // Pairs every French word on screen with its own Turkish word; the test then expects
        // "Puan: 5".
        words.filter { shown(it.fr) }.forEach {
            compose.tap(it.fr)
            compose.tap(it.tr)
        }
        compose.waitForText("Puan: 5", substring = true)
        // After 500 ms a new round is expected, with at least 10 enabled clickable nodes.
        passTime(500)
        compose.waitFor { compose.onAllNodes(hasClickAction() and isEnabled()).fetchSemanticsNodes().size >= 10 }
        // Pairing the first shown word's French with the second one's Turkish makes a wrong pair,
        // which must leave the score at 5.
        val (first, second) = words.filter { shown(it.fr) }
        compose.tap(first.fr)
        compose.tap(second.tr)
        compose.waitForText("✗ ${first.fr}")
        compose.onNodeWithText("Puan: 5", substring = true).assertExists()
        // 600 more ms remove the ✗ mark.
        passTime(600)
        compose.onNodeWithText("✗ ${first.fr}").assertDoesNotExist()
        // 61 seconds run the game clock out, so the game ends with the score of 5.
        passTime(61_000)
        waitForTheEnd("matching", 5)
    }

    @Test
    fun memoryRevealsEachTypedAnswerAndCountsTheRightOnesUntilTimeRunsOut() {
        compose.tap("Hafıza kartları")
        // Two right answers and one wrong one give the final score of 2.
        listOf(true, true, false).forEach { right ->
            val card = words.single { shown(it.fr) }
            compose.onNodeWithText("Türkçesi").performTextInput(if (right) card.tr else "bilmiyorum")
            compose.tap("Göster")
            compose.waitForText((if (right) "✓ Doğru: " else "✗ Doğrusu: ") + card.tr)
            passTime(800)
        }
        passTime(61_000)
        waitForTheEnd("memory", 2)
    }

    @Test
    fun theIconQuizShowsEachChoiceThenTheNextIconUntilTheLast() {
        compose.tap("Resimli test")
        // Five questions with the first answered wrong give 4.
        repeat(5) {
            val question = words.single { shown(it.icon) }
            // The wrong choice is any other word shown as a clickable option.
            val wrong = words.first { it != question && compose.onAllNodes(hasText(it.fr) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            val choice = if (it == 0) wrong else question
            compose.tap(choice.fr)
            compose.waitForText((if (it == 0) "✗ " else "✓ ") + choice.fr)
            passTime(800)
        }
        waitForTheEnd("iconquiz", 4)
    }
}
