/*
 * Releases a composable's media player when its disposable effect leaves composition. dispose
 * hands the shared states to releasePlayer, which passes the player and its flags and progress to
 * the activity and then resets the slider.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ReleasePlayerOnDispose(
    private val activity: WebViewActivity,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val position: MutableState<Int>,
    private val duration: MutableState<Int>,
    private val sliderPosition: MutableState<Float>,
) : DisposableEffectResult {
    override fun dispose() {
        releasePlayer(
            activity,
            mediaPlayer,
            isPlaying,
            isPreparing,
            position,
            duration,
            sliderPosition
        )
    }
}

internal fun releasePlayer(
    activity: WebViewActivity,
    mediaPlayer: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    position: MutableState<Int>,
    duration: MutableState<Int>,
    sliderPosition: MutableState<Float>,
) {
    activity.releasePlayer(mediaPlayer, isPlaying, isPreparing, position, duration)
    // The activity's release call does not receive sliderPosition, so it is zeroed here.
    sliderPosition.value = 0f
}
