/*
 * Runs the memory game's end sequence once finished turns true. It stops play, shows the results,
 * saves the correct count as the memory score at most once, then plays the finish sound.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun MemoryGameFinish(
    finished: Boolean,
    activity: WebViewActivity,
    context: Context,
    finishSoundPlayed: MutableState<Boolean>,
    running: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    scoreSaved: MutableState<Boolean>,
    correct: MutableState<Int>
) {
    LaunchedEffect(finished) {
        // Checking finishSoundPlayed keeps a relaunch of the effect from repeating the sequence.
        if (finished && !finishSoundPlayed.value) {
            finishSoundPlayed.value = true
            running.value = false
            showResult.value = true
            if (!scoreSaved.value) {
                activity.saveNativeGameScore(context, "memory", correct.value)
                scoreSaved.value = true
            }
            activity.playNativeGameSound("finish")
        }
    }
}
