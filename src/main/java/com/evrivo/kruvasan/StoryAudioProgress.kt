/*
 * Polls a MediaPlayer every 500 ms and copies its position, duration and playing flag into Compose
 * state until mediaPlayer becomes null. Reads pause while preparing.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun storyAudioProgress(
    mediaPlayer: MutableState<MediaPlayer?>,
    isPreparing: MutableState<Boolean>,
    position: MutableState<Int>,
    duration: MutableState<Int>,
    isPlaying: MutableState<Boolean>
) {
    // Poll the player state until the player is released.
    while (mediaPlayer.value != null) {
        if (!isPreparing.value) {
            mediaPlayer.value?.let { player ->
                position.value = runCatching { player.currentPosition }.getOrDefault(position.value)
                duration.value = runCatching { player.duration }.getOrDefault(duration.value).coerceAtLeast(0)
                isPlaying.value = runCatching { player.isPlaying }.getOrDefault(isPlaying.value)
            }
        }
        delay(500)
    }
}
