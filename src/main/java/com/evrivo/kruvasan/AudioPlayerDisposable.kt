/*
 * Exposes player teardown as a Compose disposable-effect result: leaving the composition makes the
 * activity's releasePlayer reset the player and its four state holders.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AudioPlayerDisposable(
    private val activity: WebViewActivity,
    private val mediaPlayer: MutableState<android.media.MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val position: MutableState<Int>,
    private val duration: MutableState<Int>
) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        activity.releasePlayer(mediaPlayer, isPlaying, isPreparing, position, duration)
    }
}
