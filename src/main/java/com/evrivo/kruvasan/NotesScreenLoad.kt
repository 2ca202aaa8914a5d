/*
 * Loads notes and categories when this composable enters composition. The activity's refreshNotes
 * fills the caller's loading, notes and categories state.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NotesScreenLoad(
    scope: CoroutineScope,
    activity: WebViewActivity,
    context: Context,
    loading: MutableState<Boolean>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>
) {
    // With the Unit key, recomposition never reloads; only leaving and re-entering composition
    // does.
    LaunchedEffect(Unit) {
        activity.refreshNotes(context, loading, notes, categories)
    }
}
