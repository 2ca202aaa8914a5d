/*
 * A menu of three timed word games, each drawing a random handful from activity.bundledGameWords.
 * GamesScreen switches on a remembered name. Every game receives a back lambda that resets this
 * name to empty, which removes the game from composition and discards its remembered state, so
 * reopening a game starts a fresh round. Each game keeps its round in its own MutableStates. It
 * hands those states to helper composables and effects for the timer, round end and finish, and
 * shows time and score through GameHeader.
 */
package com.evrivo.kruvasan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrivo.kruvasan.WebViewActivity.EvrivoGameWord

/** The three word games, each opened from the list. */
@Composable
internal fun GamesScreen(activity: WebViewActivity) {
    // Empty means the menu, and any value other than the three game names also falls through to
    // the menu.
    val game = remember { mutableStateOf("") }
    // The shared back action; clearing the name is the only way back to the menu that is shown
    // here.
    val back = { game.value = "" }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when (game.value) {
            "matching" -> MatchingGame(activity, back)
            "memory" -> MemoryGame(activity, back)
            "iconquiz" -> IconQuizGame(activity, back)
            else -> listOf("matching" to "Eşleştirme", "memory" to "Hafıza kartları", "iconquiz" to "Resimli test").forEach { (name, label) ->
                Button(onClick = { game.value = name }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
}

/**
 * Emits its lines straight into the caller's Column. The result line only appears once the game
 * sets showResult.
 */
@Composable
private fun GameHeader(onBack: () -> Unit, remainingSeconds: Int, score: Int, showResult: Boolean) {
    TextButton(onClick = onBack) { Text("‹ Oyunlar") }
    Text("Süre: $remainingSeconds sn · Puan: $score", style = MaterialTheme.typography.titleMedium)
    if (showResult) Text("Oyun bitti! Puanın: $score", style = MaterialTheme.typography.headlineSmall)
}

/** French words beside their Turkish meanings: a French word, then its meaning, makes a pair. */
@Composable
private fun MatchingGame(activity: WebViewActivity, onBack: () -> Unit) {
    val allWords = activity.bundledGameWords
    val running = remember { mutableStateOf(true) }
    val remainingSeconds = remember { mutableStateOf(60) }
    // take(5) returns every word when fewer than five are bundled, so a round can be smaller.
    val words = remember { mutableStateOf(allWords.shuffled().take(5)) }
    // Keyed on the current word list, so the right-hand column keeps its shuffled order across
    // recompositions and is reshuffled only when a new set of words is drawn.
    val meanings = remember(words.value) { words.value.shuffled() }
    val matchedIds = remember { mutableStateOf(emptySet<Int>()) }
    val selectedFr = remember { mutableStateOf<EvrivoGameWord?>(null) }
    val wrongId = remember { mutableStateOf<Int?>(null) }
    val wrongTrId = remember { mutableStateOf<Int?>(null) }
    val score = remember { mutableStateOf(0) }
    val finishSoundPlayed = remember { mutableStateOf(false) }
    val showResult = remember { mutableStateOf(false) }
    val scoreSaved = remember { mutableStateOf(false) }
    // The effect restarts whenever either running or the seconds count changes, so the timer
    // helper runs afresh after each change to the count.
    LaunchedEffect(running.value, remainingSeconds.value) { matchingGameTimer(running, remainingSeconds) }
    // Runs each time a wrong pick is recorded, giving the helper the two ✗ markers it receives.
    LaunchedEffect(wrongId.value) { matchingGameWrongReset(wrongId, wrongTrId) }
    // Called on every recomposition with two flags: every drawn word matched, or time at or below
    // zero. The helper receives all the round state needed to finish or redraw the round.
    MatchingGameRoundEnd(
        words.value.all { it.id in matchedIds.value }, remainingSeconds.value <= 0, allWords, activity, activity,
        running, matchedIds, selectedFr, wrongId, wrongTrId, words, finishSoundPlayed, showResult, scoreSaved, score
    )
    GameHeader(onBack, remainingSeconds.value, score.value, showResult.value)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            words.value.forEach { word ->
                OutlinedButton(enabled = running.value && word.id !in matchedIds.value, onClick = { selectedFr.value = word }) {
                    // The selection marker wins over the ✗ marker when both apply to the same
                    // word.
                    Text((if (selectedFr.value == word) "› " else if (wrongId.value == word.id) "✗ " else "") + word.fr)
                }
            }
        }
        Column(Modifier.weight(1f)) {
            meanings.forEach { word ->
                OutlinedButton(enabled = running.value && word.id !in matchedIds.value, onClick = {
                    val picked = selectedFr.value ?: return@OutlinedButton
                    selectedFr.value = null
                    if (picked.id == word.id) {
                        matchedIds.value = matchedIds.value + word.id
                        score.value += 1
                    } else {
                        wrongId.value = picked.id
                        wrongTrId.value = word.id
                    }
                }) { Text((if (wrongTrId.value == word.id) "✗ " else "") + word.tr) }
            }
        }
    }
}

/** One card at a time: the Turkish meaning is typed, the card revealed, and the next one follows. */
@Composable
private fun MemoryGame(activity: WebViewActivity, onBack: () -> Unit) {
    val allCards = activity.bundledGameWords
    // Six cards per round, or fewer when fewer words are bundled.
    val cards = remember { mutableStateOf(allCards.shuffled().take(6)) }
    val index = remember { mutableStateOf(0) }
    val answer = remember { mutableStateOf("") }
    val revealed = remember { mutableStateOf(false) }
    val correct = remember { mutableStateOf(0) }
    val running = remember { mutableStateOf(true) }
    val remainingSeconds = remember { mutableStateOf(60) }
    val finishSoundPlayed = remember { mutableStateOf(false) }
    val showResult = remember { mutableStateOf(false) }
    val scoreSaved = remember { mutableStateOf(false) }
    // The round ends only by time; reaching the last card does not finish it here.
    val finished = remainingSeconds.value <= 0
    MemoryGameCountdown(finished, running, remainingSeconds)
    MemoryGameCardRotation(finished, allCards, revealed, running, index, cards, answer)
    MemoryGameFinish(finished, activity, activity, finishSoundPlayed, running, showResult, scoreSaved, correct)
    GameHeader(onBack, remainingSeconds.value, correct.value, showResult.value)
    // Indexes directly, so the index must stay inside the card list. It starts at 0, and the only
    // code shown that can move it is MemoryGameCardRotation.
    val card = cards.value[index.value]
    // Recomputed on every recomposition from the typed text. Surrounding spaces and letter case
    // are ignored, so " Elma " matches "elma".
    val right = answer.value.trim().equals(card.tr, ignoreCase = true)
    Text(card.fr, style = MaterialTheme.typography.headlineMedium)
    // Once a card is revealed, edits are ignored, so the answer that was judged stays on screen.
    OutlinedTextField(answer.value, { if (!revealed.value) answer.value = it }, label = { Text("Türkçesi") })
    // The button is disabled after reveal, so each card adds at most one point.
    Button(enabled = running.value && !revealed.value, onClick = {
        revealed.value = true
        if (right) correct.value += 1
    }) { Text("Göster") }
    if (revealed.value) Text(if (right) "✓ Doğru: ${card.tr}" else "✗ Doğrusu: ${card.tr}")
}

/** An icon and four French words: the word that the icon shows scores. */
@Composable
private fun IconQuizGame(activity: WebViewActivity, onBack: () -> Unit) {
    val words = activity.bundledGameWords
    // Drawn once and kept for the whole game; no key is given, so recomposition never redraws
    // them.
    val questions = remember { words.shuffled().take(5) }
    val index = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<String?>(null) }
    val score = remember { mutableStateOf(0) }
    val running = remember { mutableStateOf(true) }
    // This game runs on 30 seconds, half the time of the other two.
    val remainingSeconds = remember { mutableStateOf(30) }
    val finishSoundPlayed = remember { mutableStateOf(false) }
    val showResult = remember { mutableStateOf(false) }
    val scoreSaved = remember { mutableStateOf(false) }
    // Ends when all five questions are answered (index reaches the list size) or time runs out.
    val finished = index.value >= questions.size || remainingSeconds.value <= 0
    LaunchedEffect(running.value, remainingSeconds.value, finished) { iconQuizGameTimer(finished, running, remainingSeconds) }
    // Runs after each change of the chosen answer and gives the advance helper the finished flag
    // and the index it moves.
    LaunchedEffect(selected.value) { iconQuizGameAdvance(finished, selected, index) }
    IconQuizGameFinish(finished, activity, activity, finishSoundPlayed, running, showResult, scoreSaved, score)
    GameHeader(onBack, remainingSeconds.value, score.value, showResult.value)
    // Past the last question, only the header and result are drawn.
    val question = questions.getOrNull(index.value) ?: return
    // Keyed on the index, so the choices are fixed for each question: three other random words
    // plus the right one, shuffled. With fewer than four words bundled, fewer choices appear.
    val choices = remember(index.value) { (words.filter { it.id != question.id }.shuffled().take(3) + question).shuffled() }
    Text(question.icon, fontSize = 64.sp)
    // Buttons lock once any choice is made, so each question is answered once. The score is
    // checked by id, not by the displayed word.
    choices.forEach { choice ->
        OutlinedButton(enabled = selected.value == null && !finished, onClick = {
            selected.value = choice.fr
            if (choice.id == question.id) score.value += 1
        }) {
            // Only the tapped choice is marked, with ✓ when it is the question's word and ✗
            // otherwise.
            val mark = if (selected.value == choice.fr) (if (choice.id == question.id) "✓ " else "✗ ") else ""
            Text(mark + choice.fr)
        }
    }
}
