/*
 * Ticks a countdown down one second at a time while the game runs and is not finished.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun MemoryGameCountdown(
    finished: Boolean,
    running: MutableState<Boolean>,
    remainingSeconds: MutableState<Int>
) {
    LaunchedEffect(running.value, finished, remainingSeconds.value) {
        if (running.value && !finished && remainingSeconds.value > 0) {
            delay(1000)
            // Each decrement changes a key, which relaunches the effect for the next tick until
            // the count reaches zero.
            remainingSeconds.value -= 1
        }
    }
}
