/*
 * Polls a MediaPlayer every 350 ms and copies its position, duration and playing flag into Compose
 * state. It also drives a slider unless the user is seeking. The loop ends once mediaPlayer
 * becomes null.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun speakerAudioProgress(
    mediaPlayer: MutableState<MediaPlayer?>,
    isPreparing: MutableState<Boolean>,
    position: MutableState<Int>,
    duration: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>,
    sliderPosition: MutableState<Float>
) {
    // Poll the player state until the player is released.
    while (mediaPlayer.value != null) {
        if (!isPreparing.value) {
            mediaPlayer.value?.let { player ->
                position.value = runCatching { player.currentPosition }.getOrDefault(position.value)
                // A duration of -1, reported when it is unknown, is clamped to 0.
                duration.value = runCatching { player.duration }.getOrDefault(duration.value).coerceAtLeast(0)
                isPlaying.value = runCatching { player.isPlaying }.getOrDefault(isPlaying.value)
                // While seeking, the slider keeps the user's drag value instead of jumping back.
                if (!isSeeking.value) {
                    sliderPosition.value = position.value.toFloat()
                }
            }
        }
        delay(350)
    }
}
