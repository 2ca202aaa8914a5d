/*
 * Plays a verb recording for one speaker. It finds the audio source on the IO dispatcher, then
 * sets up the given MediaPlayer to prepare in the background and start when ready. The player,
 * active speaker and preparing speaker states change together, and any failure sets
 * verbAudioFailed.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playVerbAudio(
    player: MediaPlayer,
    activity: WebViewActivity,
    context: Context,
    verb: WebViewActivity.EvrivoVerb,
    speaker: String,
    verbAudioPlayer: MutableState<MediaPlayer?>,
    activeVerbSpeaker: MutableState<String?>,
    preparingVerbSpeaker: MutableState<String?>,
    verbAudioFailed: MutableState<Boolean>,
) {
    val playbackSource =
        runCatching {
            withContext(Dispatchers.IO) {
                // Any exception thrown while finding the source is caught and sent to the outer
                // onFailure branch below.
                activity.playVerbAudioSource(activity, context, verb, speaker)
            }
        }

    playbackSource
        .onSuccess { source ->
            verbAudioPlayer.value = player
            runCatching {
                player.setDataSource(source)
                player.setOnPreparedListener { mediaPlayer ->
                    preparingVerbSpeaker.value = null
                    activeVerbSpeaker.value = speaker
                    mediaPlayer.start()
                }
                player.setOnCompletionListener {
                    activeVerbSpeaker.value = null
                }
                player.setOnErrorListener { mediaPlayer, _, _ ->
                    runCatching { mediaPlayer.release() }
                    // The state is cleared only if this player is still the current one, so a
                    // newer player that replaced it keeps its state.
                    if (verbAudioPlayer.value === mediaPlayer) {
                        verbAudioPlayer.value = null
                        activeVerbSpeaker.value = null
                        preparingVerbSpeaker.value = null
                    }
                    verbAudioFailed.value = true
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // This returns at once, and playback starts only in the prepared listener above.
                player.prepareAsync()
            }.onFailure {
                runCatching { player.release() }
                if (verbAudioPlayer.value === player) verbAudioPlayer.value = null
                activeVerbSpeaker.value = null
                preparingVerbSpeaker.value = null
                verbAudioFailed.value = true
            }
        }
        .onFailure {
            runCatching { player.release() }
            // This is cleared without the identity check because this player was never stored in
            // the state.
            verbAudioPlayer.value = null
            activeVerbSpeaker.value = null
            preparingVerbSpeaker.value = null
            verbAudioFailed.value = true
        }
}
