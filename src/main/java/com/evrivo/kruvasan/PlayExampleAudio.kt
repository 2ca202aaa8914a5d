/*
 * Looks up an example's audio source off the main thread, then plays it through the given
 * MediaPlayer while publishing progress in shared Compose state: preparingKey until prepared,
 * activeKey while playing and failedKey on error. examplePlayer records the player in use, and
 * each failure path releases the player and resets that state so no stale key remains.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebViewActivity.playExampleAudio(
    player: MediaPlayer,
    activity: WebViewActivity,
    context: Context,
    verb: WebViewActivity.EvrivoVerb,
    tense: WebViewActivity.EvrivoTense,
    exampleIndex: Int,
    speaker: String,
    key: String,
    examplePlayer: MutableState<MediaPlayer?>,
    activeKey: MutableState<String?>,
    preparingKey: MutableState<String?>,
    failedKey: MutableState<String?>
) {
    runCatching {
        // Source lookup runs on the IO dispatcher, and any exception it throws goes to the outer
        // onFailure branch.
        withContext(Dispatchers.IO) {
            playExampleAudioSource(activity, context, verb, tense, exampleIndex, speaker)
        }
    }.fold(
        onSuccess = { source ->
            examplePlayer.value = player
            runCatching {
                player.setDataSource(source)
                // Playback starts only after asynchronous preparation finishes, which is when the
                // key moves from preparing to active.
                player.setOnPreparedListener {
                    preparingKey.value = null
                    activeKey.value = key
                    player.start()
                }
                player.setOnCompletionListener {
                    activeKey.value = null
                }
                player.setOnErrorListener { errorPlayer, _, _ ->
                    runCatching { errorPlayer.release() }
                    // Clear the shared state only if it still belongs to this player.
                    if (examplePlayer.value === errorPlayer) {
                        examplePlayer.value = null
                        activeKey.value = null
                        preparingKey.value = null
                    }
                    failedKey.value = key
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Returns at once; the prepared or error listener reports the outcome later.
                player.prepareAsync()
            }.onFailure {
                // Setup threw, for example on a bad data source, so the player is released and its
                // state is cleared just as the error listener does.
                runCatching { player.release() }
                if (examplePlayer.value === player) examplePlayer.value = null
                activeKey.value = null
                preparingKey.value = null
                failedKey.value = key
            }
        },
        onFailure = {
            runCatching { player.release() }
            examplePlayer.value = null
            activeKey.value = null
            preparingKey.value = null
            failedKey.value = key
        }
    )
}
