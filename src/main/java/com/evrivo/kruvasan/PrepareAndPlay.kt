/*
 * Plays a speaker's story audio by trying its URLs in order until one prepares. The public
 * prepareAndPlay checks the index and launches the private suspend overload in scope. That
 * overload resolves a cached source on the IO dispatcher and builds a MediaPlayer. Any failure,
 * whether in lookup, in setup or as a later player error, calls the public one again with index +
 * 1. Running past the last URL sets failed instead.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun prepareAndPlay(
    activity: WebViewActivity,
    context: Context?,
    urls: List<String>,
    index: Int,
    speaker: String,
    mediaPlayer: MutableState<MediaPlayer?>,
    duration: MutableState<Int>,
    position: MutableState<Int>,
    sliderPosition: MutableState<Float>,
    isPreparing: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackSpeed: MutableState<Float>,
    story: WebViewActivity.EvrivoStory,
    scope: CoroutineScope,
    failed: MutableState<Boolean>,
) {
    // Any failure below moves on to the next source URL.
    val source =
        runCatching {
            // The lookup may touch disk or network, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                cachedSourceAt(activity,context, urls, index)
            }
        }.getOrElse {
            // Going through the public overload re-checks the bounds, so the last URL failing ends
            // in failed = true and no further recursion.
            prepareAndPlay(
                activity,
                story,
                scope,
                mediaPlayer,
                isPlaying,
                isPreparing,
                position,
                duration,
                sliderPosition,
                failed,
                context,
                playbackSpeed,
                speaker,
                index + 1,
            )
            return
        }
    val newPlayer = MediaPlayer()
    // The new player is published before preparation, so the error and failure paths below can
    // check by identity whether it is still current.
    mediaPlayer.value = newPlayer

    runCatching {
        newPlayer.setDataSource(source)
        newPlayer.setOnPreparedListener { prepared ->
            duration.value = prepared.duration.coerceAtLeast(0)
            position.value = 0
            sliderPosition.value = 0f
            isPreparing.value = false
            isPlaying.value = true
            // Speed is set before start() on API 23+; a failure here is ignored so playback still
            // begins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                runCatching {
                    prepared.playbackParams =
                        prepared.playbackParams.setSpeed(
                            playbackSpeed.value,
                        )
                }
            }
            prepared.start()
        }
        newPlayer.setOnCompletionListener { completed ->
            position.value = completed.duration.coerceAtLeast(0)
            sliderPosition.value = position.value.toFloat()
            isPlaying.value = false
        }
        newPlayer.setOnErrorListener { failedPlayer, _, _ ->
            runCatching { failedPlayer.release() }
            // Only clear the state if it still holds this player, so a newer player set meanwhile
            // is kept.
            if (mediaPlayer.value === failedPlayer) {
                mediaPlayer.value = null
            }
            prepareAndPlay(
                activity,story,
                scope,
                mediaPlayer,
                isPlaying,
                isPreparing,
                position,
                duration,
                sliderPosition,
                failed,
                context,
                playbackSpeed,speaker,
                index + 1,
            )
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Preparation is asynchronous; playback starts only in the prepared listener.
        newPlayer.prepareAsync()
    }.getOrElse {
        // setDataSource or listener setup threw, so the unused player is released and the next URL
        // is tried.
        runCatching { newPlayer.release() }
        if (mediaPlayer.value === newPlayer) {
            mediaPlayer.value = null
        }
        prepareAndPlay(
            activity,story,
            scope,
            mediaPlayer,
            isPlaying,
            isPreparing,
            position,
            duration,
            sliderPosition,
            failed,
            context,
            playbackSpeed,speaker,
            index + 1,
        )
    }
}

/**
 * Plays the story's audio URL at index for the speaker through the form above, started in scope so
 * that a player's error listener can move on to the next URL. Past the last URL preparing ends and
 * failed is set.
 */
internal fun prepareAndPlay(
    activity: WebViewActivity,
    story: WebViewActivity.EvrivoStory,
    scope: CoroutineScope,
    mediaPlayer: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    position: MutableState<Int>,
    duration: MutableState<Int>,
    sliderPosition: MutableState<Float>,
    failed: MutableState<Boolean>,
    context: Context?,
    playbackSpeed: MutableState<Float>,
    speaker: String,
    index: Int,
) {
    // An unknown speaker gives an empty list and so fails at once. With 2 URLs, index 2 ends here.
    val urls = story.audio[speaker].orEmpty()
    if (index >= urls.size) {
        isPreparing.value = false
        isPlaying.value = false
        failed.value = true
        return
    }
    // Launching lets the non-suspending error listener restart the chain.
    scope.launch {
        prepareAndPlay(
            activity, context, urls, index, speaker, mediaPlayer, duration, position, sliderPosition,
            isPreparing, isPlaying, playbackSpeed, story, scope, failed,
        )
    }
}
