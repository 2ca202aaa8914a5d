/*
 * Shows a list of stories with favourite toggles and, when one is picked, swaps the list for a
 * page that plays that story's audio. StoriesScreen loads the stories and then the favourite ids
 * in one coroutine, and keeps the open story in a state that onBack clears again. StoryPage keeps
 * the MediaPlayer and all playback values in remembered states. It passes those states to helper
 * functions that prepare, track progress, set the speed and release, so the helpers can write back
 * into them. The play button branches on whether a player exists yet, and choosing a speaker calls
 * release() before the next prepare.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrivo.kruvasan.WebViewActivity.EvrivoStory
import kotlinx.coroutines.launch

/** The stories from STORIES_API_URL with their favourite marks, or the page of the story opened. */
@Composable
internal fun StoriesScreen(activity: WebViewActivity) {
    // Runs the favourite saves in coroutines tied to this composable, so they are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val stories = remember { mutableStateOf(emptyList<EvrivoStory>()) }
    val favoriteIds = remember { mutableStateOf(emptySet<String>()) }
    // True while a favourite save runs; while it is true, every favourite button in the list is
    // disabled, not only the one that was tapped.
    val favoriteUpdating = remember { mutableStateOf(false) }
    // Starts true so "Yükleniyor…" shows before the first fetch returns.
    val loading = remember { mutableStateOf(true) }
    val openStory = remember { mutableStateOf<EvrivoStory?>(null) }
    // The effect sits before the early return below, so it stays in composition while a story is
    // open and does not fetch again when the user goes back.
    LaunchedEffect(Unit) {
        stories.value = fetchStoryData(activity, activity)
        favoriteIds.value = fetchStoryFavoriteIds(activity).toSet()
        loading.value = false
    }
    // A chosen story replaces the whole list, and onBack clearing the state brings the list back
    // with its loaded data kept.
    openStory.value?.let { story ->
        StoryPage(activity, story) { openStory.value = null }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (loading.value) Text("Yükleniyor…")
        // Checking loading first means an empty list during the load shows "Yükleniyor…", not
        // "Hikaye bulunamadı".
        if (!loading.value && stories.value.isEmpty()) Text("Hikaye bulunamadı")
        stories.value.forEach { story ->
            val favorite = story.id in favoriteIds.value
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(story.title, style = MaterialTheme.typography.titleMedium)
                    Row {
                        TextButton(onClick = { openStory.value = story }) { Text("Oku ve dinle") }
                        TextButton(enabled = !favoriteUpdating.value, onClick = {
                            // The mark changes at once and is rolled back when the server refuses.
                            val previous = favoriteIds.value
                            favoriteIds.value = if (favorite) previous - story.id else previous + story.id
                            favoriteUpdating.value = true
                            scope.launch {
                                // !favorite is the wanted mark, previous is the set from before
                                // the tap, and the two states are passed themselves so the helper
                                // can write them after it resumes.
                                activity.applyStoryFavorite(activity, story, !favorite, previous, favoriteIds, favoriteUpdating)
                            }
                        }) { Text(if (favorite) "★ Favoriden çıkar" else "☆ Favorilere ekle") }
                    }
                }
            }
        }
    }
}

/**
 * Plays one story, with a button per speaker from story.audio, a seek slider, speed choices and
 * the story text.
 */
@Composable
private fun StoryPage(activity: WebViewActivity, story: EvrivoStory, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means no player has been prepared yet, and the play button then prepares one instead of
    // pausing or resuming.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    // Disables the play button, so a second tap cannot start another prepare while one is running.
    val isPreparing = remember { mutableStateOf(false) }
    val position = remember { mutableStateOf(0) }
    val duration = remember { mutableStateOf(0) }
    // Kept apart from position so a drag is not overwritten by progress updates; isSeeking marks
    // that a drag is in progress.
    val sliderPosition = remember { mutableStateOf(0f) }
    val isSeeking = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableStateOf(1f) }
    // The first key of story.audio is preselected, and nothing is preselected when the map has no
    // keys.
    val speaker = remember { mutableStateOf(story.audio.keys.firstOrNull().orEmpty()) }
    // Bundles the playback states into one lambda so every speaker button can reuse it.
    val release = { releasePlayer(activity, mediaPlayer, isPlaying, isPreparing, position, duration, sliderPosition) }

    // Keyed on story.id, so cleanup runs when the page leaves composition or shows another story.
    DisposableEffect(story.id) {
        ReleasePlayerOnDispose(activity, mediaPlayer, isPlaying, isPreparing, position, duration, sliderPosition)
    }
    // Keyed on the player itself, so the progress coroutine restarts each time a new player is
    // stored or the state is cleared.
    LaunchedEffect(mediaPlayer.value) {
        speakerAudioProgress(mediaPlayer, isPreparing, position, duration, isPlaying, isSeeking, sliderPosition)
    }
    // Runs on first composition and again on each speed change.
    LaunchedEffect(playbackSpeed.value) { applyPlaybackSpeed(mediaPlayer, playbackSpeed) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onBack) { Text("‹ Hikayeler") }
        Text(story.title, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected speaker gets a filled Button and the others an OutlinedButton; both
            // call the same pick lambda.
            story.audio.keys.forEach { name ->
                val pick = {
                    release()
                    failed.value = false
                    speaker.value = name
                }
                if (speaker.value == name) Button(onClick = pick) { Text(name) } else OutlinedButton(onClick = pick) { Text(name) }
            }
        }
        // With no player, this prepares one for the current speaker starting at 0; otherwise it
        // pauses or resumes.
        Button(enabled = !isPreparing.value, onClick = {
            val player = mediaPlayer.value
            when {
                player == null -> {
                    failed.value = false
                    isPreparing.value = true
                    prepareAndPlay(
                        activity, story, scope, mediaPlayer, isPlaying, isPreparing, position, duration,
                        sliderPosition, failed, activity, playbackSpeed, speaker.value, 0
                    )
                }
                // `also` runs even when pause or start throws inside runCatching, so isPlaying
                // flips either way.
                isPlaying.value -> runCatching { player.pause() }.also { isPlaying.value = false }
                else -> runCatching { player.start() }.also { isPlaying.value = true }
            }
        }) { Text(if (isPlaying.value) "Duraklat" else "Dinle") }
        if (isPreparing.value) Text("Ses hazırlanıyor…")
        if (failed.value) Text("Ses çalınamadı", color = MaterialTheme.colorScheme.error)
        // The value is clamped into the range, and the upper bound is at least 1, so before
        // duration is known the range is 0..1 and not 0..0.
        Slider(
            value = sliderPosition.value.coerceIn(0f, duration.value.toFloat()),
            valueRange = 0f..duration.value.coerceAtLeast(1).toFloat(),
            onValueChange = {
                isSeeking.value = true
                sliderPosition.value = it
            },
            onValueChangeFinished = {
                mediaPlayer.value?.let { runCatching { it.seekTo(sliderPosition.value.toInt()) } }
                position.value = sliderPosition.value.toInt()
                isSeeking.value = false
            }
        )
        // Values are in milliseconds and show one decimal: a position of 83456 gives 83456/1000 =
        // 83 and 456/100 = 4, so "83.4", and a duration of 120000 shows "120.0".
        Text("${position.value / 1000}.${position.value % 1000 / 100} / ${duration.value / 1000}.${duration.value % 1000 / 100} sn")
        Row {
            // The dot marks the current speed; the exact float compare works because playbackSpeed
            // only takes these same literals or the initial 1f.
            listOf(0.75f, 1f, 1.25f, 1.5f).forEach { speed ->
                TextButton(onClick = { playbackSpeed.value = speed }) {
                    Text((if (playbackSpeed.value == speed) "• " else "") + "${speed}x")
                }
            }
        }
        Text(story.text)
    }
}
