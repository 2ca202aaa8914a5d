/*
 * Deletes a note, then on success clears any editor state tied to it, drops its stored note-type
 * entry, reloads notes and categories, and closes the delete confirmation, with loading held true
 * throughout.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.deleteNoteAndReload(
    context: Context,
    selectedNote: EvrivoNote,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    editingId: MutableState<Int?>,
    title: MutableState<String>,
    content: MutableState<String>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>,
    confirmDeleteNote: MutableState<EvrivoNote?>
) {
    loading.value = true
    val result = deleteNote(context, selectedNote.id)
    // The message is set before the success check, so failure text is shown too.
    status.value = result.second
    if (!result.first) {
        loading.value = false
        // On failure the confirmation note stays set and the lists keep their old values.
        return
    }
    // Clear the editor if the deleted note was being edited.
    if (editingId.value == selectedNote.id) {
        editingId.value = null
        title.value = ""
        content.value = ""
    }
    // Entries are keyed by the note id as a string, and apply() writes asynchronously.
    context
        .getSharedPreferences("kruvasan_note_types", Context.MODE_PRIVATE)
        .edit()
        .remove(selectedNote.id.toString())
        .apply()
    val refreshed = fetchNotes(context)
    notes.value = refreshed.notes
    categories.value = refreshed.categories
    confirmDeleteNote.value = null
    loading.value = false
}
