/*
 * Reloads notes and categories into Compose state and holds the loading flag true while the fetch
 * runs.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun WebViewActivity.refreshNotes(
    context: Context,
    loading: MutableState<Boolean>,
    notes: MutableState<List<WebViewActivity.EvrivoNote>>,
    categories: MutableState<List<WebViewActivity.EvrivoNoteCategory>>
) {
    loading.value = true
    val data = fetchNotes(context)
    // Both lists come from one fetch result, so they stay consistent.
    notes.value = data.notes
    categories.value = data.categories
    loading.value = false
}
