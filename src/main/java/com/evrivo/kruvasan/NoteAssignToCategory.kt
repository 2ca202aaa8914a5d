/*
 * Assigns a note to a category, then on success reloads notes and categories with fetchNotes and
 * clears categoryPickerNote, with loading held true throughout.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.assignNoteToCategoryAndReload(
    context: Context,
    selectedNote: EvrivoNote,
    category: EvrivoNoteCategory,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>,
    categoryPickerNote: MutableState<EvrivoNote?>
) {
    loading.value = true
    val result = assignNoteToCategory(context, selectedNote.id, category.id)
    status.value = result.second
    // A failed assignment resets loading but keeps categoryPickerNote and the current lists
    // unchanged.
    if (!result.first) {
        loading.value = false
        return
    }
    val refreshed = fetchNotes(context)
    notes.value = refreshed.notes
    categories.value = refreshed.categories
    categoryPickerNote.value = null
    loading.value = false
}
