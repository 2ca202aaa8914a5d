/*
 * Waits 80 ms, then animates the scroll state to its current maximum.
 */
package com.evrivo.kruvasan

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

internal suspend fun scrollChatToEnd(scrollState: ScrollState) {
    delay(80)
    scrollState.animateScrollTo(scrollState.maxValue)
}
