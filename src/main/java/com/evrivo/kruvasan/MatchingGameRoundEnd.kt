/*
 * Handles the end of a matching round. A completed board is cleared and redealt with five shuffled
 * words. A timeout stops play, shows the results, saves the score once and plays the finish sound,
 * all through state the caller owns.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoGameWord
import kotlinx.coroutines.delay

@Composable
internal fun MatchingGameRoundEnd(
    complete: Boolean,
    timedOut: Boolean,
    allWords: List<EvrivoGameWord>,
    activity: WebViewActivity,
    context: Context,
    running: MutableState<Boolean>,
    matchedIds: MutableState<Set<Int>>,
    selectedFr: MutableState<EvrivoGameWord?>,
    wrongId: MutableState<Int?>,
    wrongTrId: MutableState<Int?>,
    words: MutableState<List<EvrivoGameWord>>,
    finishSoundPlayed: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    scoreSaved: MutableState<Boolean>,
    score: MutableState<Int>
) {
    LaunchedEffect(complete, timedOut) {
        // All pairs matched while time remains: deal a fresh round
        if (complete && running.value && !timedOut) {
            // The pause keeps the last match visible. If complete or timedOut changes meanwhile,
            // the effect is cancelled and the redeal is skipped.
            delay(420)
            matchedIds.value = emptySet()
            selectedFr.value = null
            wrongId.value = null
            wrongTrId.value = null
            words.value = allWords.shuffled().take(5)
        }
        // finishSoundPlayed makes this run only once per game, even if the effect relaunches.
        if (timedOut && !finishSoundPlayed.value) {
            finishSoundPlayed.value = true
            running.value = false
            showResult.value = true
            if (!scoreSaved.value) {
                activity.saveNativeGameScore(context, "matching", score.value)
                scoreSaved.value = true
            }
            activity.playNativeGameSound("finish")
        }
    }
}
