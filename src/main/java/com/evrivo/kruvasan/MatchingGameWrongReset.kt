/*
 * Clears both wrong-match markers 520 ms after a wrong pick; only wrongId decides whether anything
 * runs.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun matchingGameWrongReset(
    wrongId: MutableState<Int?>,
    wrongTrId: MutableState<Int?>,
) {
    if (wrongId.value == null) return
    delay(520)
    wrongId.value = null
    wrongTrId.value = null
}
