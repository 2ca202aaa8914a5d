/*
 * Advances the memory game after a card is revealed. After a short pause it moves to the next
 * card, or deals six new shuffled cards past the end, then clears the answer and hides the card.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoGameWord
import kotlinx.coroutines.delay

@Composable
internal fun MemoryGameCardRotation(
    finished: Boolean,
    allCards: List<EvrivoGameWord>,
    revealed: MutableState<Boolean>,
    running: MutableState<Boolean>,
    index: MutableState<Int>,
    cards: MutableState<List<EvrivoGameWord>>,
    answer: MutableState<String>
) {
    LaunchedEffect(revealed.value, running.value, finished) {
        if (revealed.value && running.value && !finished) {
            delay(760)
            val nextIndex = index.value + 1
            // Past the last card: reshuffle a new deck and start over
            if (nextIndex >= cards.value.size) {
                cards.value = allCards.shuffled().take(6)
                index.value = 0
            } else {
                index.value = nextIndex
            }
            answer.value = ""
            // Resetting revealed changes a key, so the effect relaunches and waits idle for the
            // next reveal.
            revealed.value = false
        }
    }
}
