/*
 * Creates a new note category, or renames the one held in editingCategory. On success it closes
 * the dialog, clears the inputs, reloads notes and categories and switches the notes view to
 * categories; status gets the message either way.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory

internal suspend fun WebViewActivity.saveNoteCategoryAndReload(
    context: Context,
    loading: MutableState<Boolean>,
    editingCategory: MutableState<EvrivoNoteCategory?>,
    newCategoryName: MutableState<String>,
    status: MutableState<String>,
    showCategoryDialog: MutableState<Boolean>,
    notes: MutableState<List<EvrivoNote>>,
    categories: MutableState<List<EvrivoNoteCategory>>,
    notesMode: MutableState<String>
) {
    loading.value = true
    // A non-null editingCategory selects a rename by its id, and null selects a create; both use
    // the trimmed name.
    val result = editingCategory.value?.let {
        renameNoteCategory(context, it.id, newCategoryName.value.trim())
    } ?: createNoteCategory(context, newCategoryName.value.trim())
    status.value = result.second
    if (result.first) {
        showCategoryDialog.value = false
        editingCategory.value = null
        newCategoryName.value = ""
        val payload = fetchNotes(context)
        notes.value = payload.notes
        categories.value = payload.categories
        notesMode.value = "categories"
    }
    loading.value = false
}
