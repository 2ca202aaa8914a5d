/*
 * Counts the matching timer down by one after a second, and does nothing when stopped or already
 * at zero.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun matchingGameTimer(
    running: MutableState<Boolean>,
    remainingSeconds: MutableState<Int>,
) {
    if (!running.value || remainingSeconds.value <= 0) return
    delay(1_000)
    remainingSeconds.value -= 1
}
