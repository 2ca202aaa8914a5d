/*
 * Once an answer is picked and the quiz is not finished, waits 760 ms, moves to the next index and
 * clears the pick.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun iconQuizGameAdvance(
    finished: Boolean,
    selected: MutableState<String?>,
    index: MutableState<Int>,
) {
    if (selected.value == null || finished) return
    delay(760)
    index.value += 1
    selected.value = null
}
