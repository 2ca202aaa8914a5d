/*
 * Cleans up when the DisposableEffect that returns this object ends. It releases the verb player
 * and the example player, each together with its active and preparing keys.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class NativeVerbDetailScreenDisposable(
    private val activity: WebViewActivity,
    private val verbAudioPlayer: MutableState<MediaPlayer?>,
    private val activeVerbSpeaker: MutableState<String?>,
    private val preparingVerbSpeaker: MutableState<String?>,
    private val exampleAudioPlayer: MutableState<MediaPlayer?>,
    private val activeExampleKey: MutableState<String?>,
    private val preparingExampleKey: MutableState<String?>,
) : DisposableEffectResult {
    /**
     * Compose calls this once when the effect leaves composition or restarts, and both releases
     * run each time.
     */
    override fun dispose() {
        activity.releaseVerbAudio(
            verbAudioPlayer,
            activeVerbSpeaker,
            preparingVerbSpeaker,
        )
        activity.releaseExampleAudio(
            exampleAudioPlayer,
            activeExampleKey,
            preparingExampleKey,
        )
    }
}
