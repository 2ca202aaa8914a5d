/*
 * Shows the bundled verbs with favourite stars and a detail view that plays the verb and its
 * example sentences for two fixed speakers. VerbsScreen owns the favourite id set and hands that
 * same state to VerbDetail, so a toggle in the detail shows in the list stars after going back.
 * VerbDetail keeps two separate players: one for the verb and one for the examples. Each has its
 * own active, preparing and failed state, and example buttons are told apart by a
 * "tenseId:index:speaker" key. DictionaryScreen groups the bundled dictionary entries by their
 * uppercased first letter and lists those of the selected letter.
 */
package com.evrivo.kruvasan

import android.media.MediaPlayer
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrivo.kruvasan.WebViewActivity.EvrivoVerb
import kotlinx.coroutines.launch

/**
 * These names label the buttons for both the verb audio and the example audio, and they are passed
 * as the speaker to the play helpers; their order is the button order.
 */
private val verbSpeakers = listOf("Claire", "Louis")

/** The bundled verbs with their favourite marks, or the detail of the verb opened. */
@Composable
internal fun VerbsScreen(activity: WebViewActivity) {
    // Owned here and passed into VerbDetail, so both views read and write one set.
    val favoriteIds = remember { mutableStateOf(emptySet<String>()) }
    val openVerb = remember { mutableStateOf<EvrivoVerb?>(null) }
    // Loaded once; like the stories screen, the effect comes before the early return and is not
    // repeated on back.
    LaunchedEffect(Unit) { favoriteIds.value = activity.fetchFavoriteIds(activity).toSet() }
    openVerb.value?.let { verb ->
        VerbDetail(activity, verb, favoriteIds) { openVerb.value = null }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Verbs appear in bundledVerbs order, and a star prefix marks those whose id is in the
        // favourite set.
        activity.bundledVerbs.forEach { verb ->
            Card(Modifier.fillMaxWidth()) {
                TextButton(onClick = { openVerb.value = verb }) {
                    Text((if (verb.id in favoriteIds.value) "★ " else "") + "${verb.fr} · ${verb.tr}")
                }
            }
        }
    }
}

/**
 * Shows one verb's tenses, forms and examples with a favourite toggle, verb audio per speaker and
 * example audio per speaker.
 */
@Composable
private fun VerbDetail(activity: WebViewActivity, verb: EvrivoVerb, favoriteIds: MutableState<Set<String>>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Disables the favourite button while toggleFavoriteVerb runs.
    val favoriteUpdating = remember { mutableStateOf(false) }
    val verbAudioPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // The speaker whose clip is active gets "▶" on its button, while preparingVerbSpeaker is set
    // on tap, before the coroutine starts.
    val activeVerbSpeaker = remember { mutableStateOf<String?>(null) }
    val preparingVerbSpeaker = remember { mutableStateOf<String?>(null) }
    val verbAudioFailed = remember { mutableStateOf(false) }
    val exampleAudioPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // These hold example keys such as "t1:0:Claire", not speaker names, so each example button can
    // be matched on its own.
    val activeExampleKey = remember { mutableStateOf<String?>(null) }
    val preparingExampleKey = remember { mutableStateOf<String?>(null) }
    val failedExampleKey = remember { mutableStateOf<String?>(null) }
    // Keyed on verb.id, so cleanup runs when the detail leaves composition or shows another verb.
    DisposableEffect(verb.id) {
        NativeVerbDetailScreenDisposable(
            activity, verbAudioPlayer, activeVerbSpeaker, preparingVerbSpeaker,
            exampleAudioPlayer, activeExampleKey, preparingExampleKey
        )
    }
    // Read on each recomposition from the shared set, so it already reflects the change made on
    // tap.
    val favorite = verb.id in favoriteIds.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onBack) { Text("‹ Fiiller") }
        Text("${verb.fr} · ${verb.tr}", style = MaterialTheme.typography.headlineSmall)
        // Unlike the story toggle, no previous set is passed; toggleFavoriteVerb gets the state
        // itself and the flag that it must clear.
        TextButton(enabled = !favoriteUpdating.value, onClick = {
            // As with the story favourites, the set changes first; a refused save reloads it.
            favoriteIds.value = if (favorite) favoriteIds.value - verb.id else favoriteIds.value + verb.id
            favoriteUpdating.value = true
            scope.launch { activity.toggleFavoriteVerb(verb, activity, activity, favoriteUpdating, favoriteIds) }
        }) { Text(if (favorite) "★ Favoriden çıkar" else "☆ Favorilere ekle") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap first calls releaseVerbAudio and clears the failure, then marks this
            // speaker as preparing before the coroutine starts.
            verbSpeakers.forEach { speaker ->
                Button(onClick = {
                    activity.releaseVerbAudio(verbAudioPlayer, activeVerbSpeaker, preparingVerbSpeaker)
                    verbAudioFailed.value = false
                    preparingVerbSpeaker.value = speaker
                    scope.launch {
                        // A new MediaPlayer is created for every tap and handed over; storing it
                        // is left to playVerbAudio through verbAudioPlayer.
                        playVerbAudio(
                            MediaPlayer(), activity, activity, verb, speaker, verbAudioPlayer,
                            activeVerbSpeaker, preparingVerbSpeaker, verbAudioFailed
                        )
                    }
                }) { Text((if (activeVerbSpeaker.value == speaker) "▶ " else "🔊 ") + speaker) }
            }
        }
        if (verbAudioFailed.value) Text("Ses alınamadı", color = MaterialTheme.colorScheme.error)
        verb.tenses.forEach { tense ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(tense.name, style = MaterialTheme.typography.titleMedium)
                    tense.forms.forEach { Text(it) }
                    // The example's index becomes part of the key, so equal sentences in one tense
                    // still get separate buttons.
                    tense.examples.forEachIndexed { index, example ->
                        Text(example, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            verbSpeakers.forEach { speaker ->
                                val key = "${tense.id}:$index:$speaker"
                                TextButton(onClick = {
                                    activity.releaseExampleAudio(exampleAudioPlayer, activeExampleKey, preparingExampleKey)
                                    failedExampleKey.value = null
                                    preparingExampleKey.value = key
                                    scope.launch {
                                        activity.playExampleAudio(
                                            MediaPlayer(), activity, activity, verb, tense, index, speaker, key,
                                            exampleAudioPlayer, activeExampleKey, preparingExampleKey, failedExampleKey
                                        )
                                    }
                                }) { Text((if (activeExampleKey.value == key) "▶ " else "🔊 ") + speaker) }
                            }
                        }
                        // The prefix ends in a colon, so a failure of any speaker for this example
                        // shows here, while "t1:10:Claire" does not match the prefix "t1:1:" of
                        // example 1.
                        if (failedExampleKey.value?.startsWith("${tense.id}:$index:") == true) {
                            Text("Örnek sesi alınamadı", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}

/** The bundled dictionary by first letter, in the order of the French terms. */
@Composable
internal fun DictionaryScreen(activity: WebViewActivity) {
    // Read from the activity on each recomposition; the remember below recomputes the letters only
    // when a different list is seen.
    val entries = activity.bundledDictionaryData
    // Letters keep the order in which they first occur in the entries, and distinct drops repeats.
    val letters = remember(entries) { entries.map { it.fr.take(1).uppercase() }.distinct() }
    val selectedLetter = remember { mutableStateOf("") }
    // Runs again whenever the letter list changes.
    LaunchedEffect(letters) { nativeDictionarySelectFirstLetter(letters, selectedLetter) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            letters.forEach { letter ->
                TextButton(onClick = { selectedLetter.value = letter }) {
                    // Brackets mark the selected letter.
                    Text(if (letter == selectedLetter.value) "[$letter]" else letter)
                }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Uses the same first-letter rule as the letter list, so each entry falls under
            // exactly one letter button, and entries keep their list order.
            entries.filter { it.fr.take(1).uppercase() == selectedLetter.value }.forEach {
                Text("${it.fr} · ${it.tr}")
            }
        }
    }
}
