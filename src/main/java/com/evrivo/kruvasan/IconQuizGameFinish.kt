/*
 * Runs the quiz's end-of-game steps when finished turns true. It clears running, which makes
 * iconQuizGameTimer return without ticking, shows the result, saves the score under "iconquiz",
 * then plays the finish sound.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun IconQuizGameFinish(
    finished: Boolean,
    activity: WebViewActivity,
    context: Context,
    finishSoundPlayed: MutableState<Boolean>,
    running: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    scoreSaved: MutableState<Boolean>,
    score: MutableState<Int>,
) {
    LaunchedEffect(finished) {
        // The finishSoundPlayed flag lets the whole block run once, even if the effect relaunches
        // with finished still true.
        if (finished && !finishSoundPlayed.value) {
            finishSoundPlayed.value = true
            running.value = false
            showResult.value = true
            // The scoreSaved flag has its own guard, so a score already marked saved is never
            // saved a second time.
            if (!scoreSaved.value) {
                activity.saveNativeGameScore(context, "iconquiz", score.value)
                scoreSaved.value = true
            }
            activity.playNativeGameSound("finish")
        }
    }
}
