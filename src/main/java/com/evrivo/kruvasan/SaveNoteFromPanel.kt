/*
 * Saves a note from the inline panel in the same way as the dialog path, storing the template
 * choice and reloading notes and categories on success. It takes no dialog or template-menu state,
 * so it leaves those untouched. loading wraps the whole save and reload.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.saveNoteFromPanel(
    context: Context,
    loading: MutableState<Boolean>,
    editingId: MutableState<Int?>,
    selectedTemplate: MutableState<String>,
    title: MutableState<String>,
    content: MutableState<String>,
    status: MutableState<String>,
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
        // The id that saveNote returns for a new note wins; otherwise the edited id is kept, and 0
        // skips the id-keyed entry.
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
        // Resets the panel to a blank note with the default template so it is ready for the next
        // entry.
        title.value = ""
        content.value = ""
        selectedTemplate.value = "note"
        editingId.value = null
            val payload = fetchNotes(context)
            notes.value = payload.notes
            categories.value = payload.categories
        }
        loading.value = false
    }
