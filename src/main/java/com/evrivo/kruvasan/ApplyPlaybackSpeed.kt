/*
 * Sets the current player's speed from playbackSpeed. It does nothing when there is no player or
 * the device is below API 23 (M).
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import android.os.Build
import androidx.compose.runtime.MutableState

internal suspend fun applyPlaybackSpeed(
    mediaPlayer: MutableState<MediaPlayer?>,
    playbackSpeed: MutableState<Float>,
) {
    val player = mediaPlayer.value ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    // Any exception from the speed change is swallowed, so playback is left as it was.
    runCatching {
        player.playbackParams =
            player.playbackParams.setSpeed(
                playbackSpeed.value,
            )
    }
}
