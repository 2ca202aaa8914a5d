/*
 * Counts the quiz timer down by one second per call, so the caller must call it once per tick.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun iconQuizGameTimer(
    finished: Boolean,
    running: MutableState<Boolean>,
    remainingSeconds: MutableState<Int>,
) {
    // It stops at zero, so the count never goes negative.
    if (!running.value || finished || remainingSeconds.value <= 0) return
    delay(1_000)
    remainingSeconds.value -= 1
}
