/*
 * Takes a note out of a category through moveNoteCategory, then on success reloads notes and
 * categories and clears the move selection, following the same steps as
 * moveNoteToCategoryAndReload.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.removeNoteFromCategoryAndReload(
    context: Context,
    selectedNote: EvrivoNote,
    fromCategoryId: Int,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>,
    movingNote: MutableState<EvrivoNote?>,
    movingFromCategoryId: MutableState<Int?>
) {
    loading.value = true
    // Target category 0 removes the note from its current category.
    val result = moveNoteCategory(context, selectedNote.id, fromCategoryId, 0)
    // The status is set before the success check, so failure messages are shown as well.
    status.value = result.second
    if (!result.first) {
        loading.value = false
        return
    }
    val refreshed = fetchNotes(context)
    notes.value = refreshed.notes
    categories.value = refreshed.categories
    // Both move fields are cleared only on success, after the lists are refreshed.
    movingNote.value = null
    movingFromCategoryId.value = null
    loading.value = false
}
