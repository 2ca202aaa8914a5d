/*
 * Saves the edited note through saveNote and puts its message in status. On success it records the
 * chosen template in shared preferences, resets the editor and closes its dialog, then reloads
 * notes and categories through fetchNotes. Every input and output is a Compose MutableState, so
 * the UI sees loading turn true before the save and false after it.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.saveNoteAndReload(
    context: Context,
    loading: MutableState<Boolean>,
    editingId: MutableState<Int?>,
    selectedTemplate: MutableState<String>,
    title: MutableState<String>,
    content: MutableState<String>,
    status: MutableState<String>,
    templateExpanded: MutableState<Boolean>,
    showNoteEditorDialog: MutableState<Boolean>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>
) {
    loading.value = true
    val result = saveNote(
        context,
        editingId.value,
        selectedTemplate.value,
        title.value.trim(),
        content.value.trim()
    )
    status.value = result.second
    if (result.first) {
        // Takes the id returned by saveNote and falls back to the edited id. For example, a third
        // of 0 with editingId 7 gives 7, and 0 means no id-keyed entry is written.
        val savedId = result.third.takeIf { it > 0 } ?: editingId.value ?: 0
        // Remember the chosen template by a title/content fingerprint and by note id
        context.getSharedPreferences("kruvasan_note_types", Context.MODE_PRIVATE)
            .edit()
            .putString(
                "fp_${title.value.trim()}\u0001${content.value.trim()}",
                selectedTemplate.value
            )
            .apply { if (savedId > 0) putString(savedId.toString(), selectedTemplate.value) }
            .commit()
        // The fingerprint key above is built from title and content, so they are cleared only
        // after it is written.
        title.value = ""
        content.value = ""
        selectedTemplate.value = "note"
        editingId.value = null
        templateExpanded.value = false
        showNoteEditorDialog.value = false
        val payload = fetchNotes(context)
        notes.value = payload.notes
        categories.value = payload.categories
    }
    loading.value = false
}
