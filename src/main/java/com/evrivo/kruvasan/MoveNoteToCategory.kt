/*
 * Moves a note from one category to another through moveNoteCategory, then on success reloads
 * notes and categories and clears both move selection fields, with loading held true for the whole
 * run.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.moveNoteToCategoryAndReload(
    context: Context,
    selectedNote: EvrivoNote,
    fromCategoryId: Int,
    category: EvrivoNoteCategory,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>,
    movingNote: MutableState<EvrivoNote?>,
    movingFromCategoryId: MutableState<Int?>
) {
    loading.value = true
    val moveResult = moveNoteCategory(context, selectedNote.id, fromCategoryId, category.id)
    // The status is shown whether or not the move succeeded.
    status.value = moveResult.second
    if (!moveResult.first) {
        loading.value = false
        return
    }
    val refreshed = fetchNotes(context)
    notes.value = refreshed.notes
    categories.value = refreshed.categories
    // The move selection is cleared only after a successful reload, so a failed move leaves it in
    // place.
    movingNote.value = null
    movingFromCategoryId.value = null
    loading.value = false
}
