/*
 * Builds the notes screen, which has two modes. The notes mode shows every note, with an inline
 * title and content panel. The categories mode shows each category with its notes. Every write
 * goes through an activity method that receives the relevant state holders and reloads notes and
 * categories, and the run lambda launches these only when no load is in progress. Dialogs are
 * driven by state: a Boolean, or a nullable note or category that shows its dialog while set.
 * UnicodeTextField wraps an Android EditText for text entry.
 */
package com.evrivo.kruvasan

import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evrivo.kruvasan.WebViewActivity.EvrivoNote
import com.evrivo.kruvasan.WebViewActivity.EvrivoNoteCategory
import kotlinx.coroutines.launch

/** An Android text field that takes any Unicode text, the keyboard's own included. */
@Composable
internal fun UnicodeTextField(value: String, hint: String, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    // The factory runs once per view. It sets the hint, line mode and initial text, and attaches a
    // watcher built with the value and callback of that first composition.
    AndroidView(
        factory = { context ->
            EditText(context).apply {
                this.hint = hint
                isSingleLine = singleLine
                setText(value)
                addTextChangedListener(AndroidUnicodeTextInputWatcher(value, onValueChange))
            }
        },
        update = { if (it.text.toString() != value) it.setText(value) },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Any type other than "sentence", unknown ones included, is labelled as a plain note.
 */
private fun templateLabel(type: String) = if (type == "sentence") "Cümle" else "Not"

/** The notes screen: notes with the panel and the editor, or the categories with their notes. */
@Composable
internal fun NotesScreen(activity: WebViewActivity) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf(emptyList<EvrivoNote>()) }
    val categories = remember { mutableStateOf(emptyList<EvrivoNoteCategory>()) }
    val status = remember { mutableStateOf("") }
    // Null means the editor is creating a new note; otherwise it holds the id of the note being
    // edited.
    val editingId = remember { mutableStateOf<Int?>(null) }
    val selectedTemplate = remember { mutableStateOf("note") }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val templateExpanded = remember { mutableStateOf(false) }
    val showNoteEditorDialog = remember { mutableStateOf(false) }
    val confirmDeleteNote = remember { mutableStateOf<EvrivoNote?>(null) }
    val editingCategory = remember { mutableStateOf<EvrivoNoteCategory?>(null) }
    val newCategoryName = remember { mutableStateOf("") }
    val showCategoryDialog = remember { mutableStateOf(false) }
    // Either "notes" or "categories"; the category save method also receives it.
    val notesMode = remember { mutableStateOf("notes") }
    val categoryPickerNote = remember { mutableStateOf<EvrivoNote?>(null) }
    // Set by the move button in category mode. Together with categoryPickerNote it opens the
    // shared category picker dialog.
    val movingNote = remember { mutableStateOf<EvrivoNote?>(null) }
    // The category a note is being moved from. The picker leaves it out of the targets.
    val movingFromCategoryId = remember { mutableStateOf<Int?>(null) }
    // Drops the action when a load is already running at tap time. It does not set loading itself;
    // the activity methods receive that holder.
    val run: (suspend () -> Unit) -> Unit = { action -> if (!loading.value) scope.launch { action() } }
    // A null note resets the editor to an empty "note" template. A given note copies its id, type,
    // title and content, so the save method can tell an edit from a new note.
    val openEditor: (EvrivoNote?) -> Unit = { note ->
        editingId.value = note?.id
        selectedTemplate.value = note?.type ?: "note"
        title.value = note?.title.orEmpty()
        content.value = note?.content.orEmpty()
        showNoteEditorDialog.value = true
    }

    // Invoked on every recomposition with the scope and the holders it fills; the load is started
    // and guarded inside that helper.
    NotesScreenLoad(scope, activity, activity, loading, notes, categories)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The active mode is drawn as a filled button that does nothing. The other mode is an
            // outlined button that switches to it.
            listOf("notes" to "Tüm notlar", "categories" to "Kategoriler").forEach { (mode, label) ->
                if (notesMode.value == mode) Button(onClick = {}) { Text(label) }
                else OutlinedButton(onClick = { notesMode.value = mode }) { Text(label) }
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.secondary)
        // The inline panel shares title and content with the editor dialog, so text typed in one
        // shows in the other.
        if (notesMode.value == "notes") {
            UnicodeTextField(title.value, "Başlık") { title.value = it }
            UnicodeTextField(content.value, "İçerik", singleLine = false) { content.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    run { activity.saveNoteFromPanel(activity, loading, editingId, selectedTemplate, title, content, status, notes, categories) }
                }) { Text("Notu kaydet") }
                OutlinedButton(onClick = { openEditor(null) }) { Text("Yeni not") }
            }
            notes.value.forEach { note ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${templateLabel(note.type)}: ${note.title}", style = MaterialTheme.typography.titleMedium)
                        Text(note.content)
                        // Scans every category for this note's id. joinToString joins with ", ",
                        // so a note in two categories X and Y shows "X, Y"; with none the line is
                        // skipped.
                        val names = categories.value.filter { note.id in it.noteIds }.joinToString { it.name }
                        if (names.isNotBlank()) Text("Kategoriler: $names", style = MaterialTheme.typography.bodySmall)
                        Row {
                            TextButton(onClick = { openEditor(note) }) { Text("Düzenle") }
                            TextButton(onClick = { categoryPickerNote.value = note }) { Text("Kategoriye ekle") }
                            TextButton(onClick = { confirmDeleteNote.value = note }) { Text("Sil") }
                        }
                    }
                }
            }
        } else {
            // Clearing editingCategory makes the dialog create a new category instead of renaming
            // one.
            OutlinedButton(onClick = {
                editingCategory.value = null
                newCategoryName.value = ""
                showCategoryDialog.value = true
            }) { Text("Yeni kategori") }
            categories.value.forEach { category ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // The count is the number of ids stored in the category, which can differ
                        // from the notes listed below when an id has no loaded note.
                        Text("${category.name} (${category.noteIds.size})", style = MaterialTheme.typography.titleMedium)
                        TextButton(onClick = {
                            editingCategory.value = category
                            newCategoryName.value = category.name
                            showCategoryDialog.value = true
                        }) { Text("Yeniden adlandır") }
                        notes.value.filter { it.id in category.noteIds }.forEach { note ->
                            Row {
                                Text(note.title, Modifier.weight(1f).padding(top = 12.dp))
                                // Only records the note and its source category, which opens the
                                // picker dialog further down.
                                TextButton(onClick = {
                                    movingNote.value = note
                                    movingFromCategoryId.value = category.id
                                }) { Text("Taşı") }
                                // Removes from this card's category; the method also receives the
                                // move states.
                                TextButton(onClick = {
                                    run {
                                        activity.removeNoteFromCategoryAndReload(
                                            activity, note, category.id, loading, status, notes, categories, movingNote, movingFromCategoryId
                                        )
                                    }
                                }) { Text("Çıkar") }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showNoteEditorDialog.value) {
        AlertDialog(
            onDismissRequest = { showNoteEditorDialog.value = false },
            title = { Text(if (editingId.value == null) "Yeni not" else "Notu düzenle") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        OutlinedButton(onClick = { templateExpanded.value = true }) {
                            Text("Şablon: ${templateLabel(selectedTemplate.value)}")
                        }
                        DropdownMenu(expanded = templateExpanded.value, onDismissRequest = { templateExpanded.value = false }) {
                            // The editor offers only the "note" and "sentence" templates.
                            listOf("note", "sentence").forEach { template ->
                                DropdownMenuItem(text = { Text(templateLabel(template)) }, onClick = {
                                    selectedTemplate.value = template
                                    templateExpanded.value = false
                                })
                            }
                        }
                    }
                    UnicodeTextField(title.value, "Not başlığı") { title.value = it }
                    UnicodeTextField(content.value, "Not metni", singleLine = false) { content.value = it }
                    if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.secondary)
                }
            },
            confirmButton = {
                Button(onClick = {
                    run {
                        // Also receives the dialog and dropdown flags, along with the editor
                        // state.
                        activity.saveNoteAndReload(
                            activity, loading, editingId, selectedTemplate, title, content, status,
                            templateExpanded, showNoteEditorDialog, notes, categories
                        )
                    }
                }) { Text("Kaydet") }
            },
            dismissButton = { TextButton(onClick = { showNoteEditorDialog.value = false }) { Text("İptal") } }
        )
    }
    // The dialog stays up while a note is pending deletion. Cancelling clears it, and the delete
    // method receives the same holder.
    confirmDeleteNote.value?.let { note ->
        AlertDialog(
            onDismissRequest = { confirmDeleteNote.value = null },
            title = { Text("Not silinsin mi?") },
            text = { Text(note.title) },
            confirmButton = {
                Button(onClick = {
                    run {
                        activity.deleteNoteAndReload(
                            activity, note, loading, status, editingId, title, content, notes, categories, confirmDeleteNote
                        )
                    }
                }) { Text("Evet, sil") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteNote.value = null }) { Text("Vazgeç") } }
        )
    }
    if (showCategoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showCategoryDialog.value = false },
            title = { Text(if (editingCategory.value == null) "Yeni kategori" else "Kategoriyi yeniden adlandır") },
            text = {
                Column {
                    UnicodeTextField(newCategoryName.value, "Kategori adı") { newCategoryName.value = it }
                    if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.secondary)
                }
            },
            confirmButton = {
                Button(onClick = {
                    run {
                        // Also receives notesMode, along with the name, dialog flag and lists.
                        activity.saveNoteCategoryAndReload(
                            activity, loading, editingCategory, newCategoryName, status, showCategoryDialog, notes, categories, notesMode
                        )
                    }
                }) { Text("Kaydet") }
            },
            dismissButton = { TextButton(onClick = { showCategoryDialog.value = false }) { Text("İptal") } }
        )
    }
    // Read once into locals so the dialog lambdas act on the notes current at this composition.
    val pickerNote = categoryPickerNote.value
    val moving = movingNote.value
    // A move takes precedence over a plain assignment, both in the title and in the action chosen
    // below.
    if (pickerNote != null || moving != null) {
        AlertDialog(
            onDismissRequest = {
                categoryPickerNote.value = null
                movingNote.value = null
                movingFromCategoryId.value = null
            },
            title = { Text(if (moving != null) "Taşınacak kategori" else "Kategori seç") },
            text = {
                Column {
                    // For a plain assignment the source id is null, so no category is filtered
                    // out. For a move, the source category is hidden.
                    categories.value.filter { it.id != movingFromCategoryId.value }.forEach { category ->
                        TextButton(onClick = {
                            run {
                                if (moving != null) {
                                    activity.moveNoteToCategoryAndReload(
                                        activity, moving, movingFromCategoryId.value ?: 0, category, loading, status, notes,
                                        categories, movingNote, movingFromCategoryId
                                    )
                                } else if (pickerNote != null) {
                                    activity.assignNoteToCategoryAndReload(
                                        activity, pickerNote, category, loading, status, notes, categories, categoryPickerNote
                                    )
                                }
                            }
                        }) { Text(category.name) }
                    }
                    if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.secondary)
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    categoryPickerNote.value = null
                    movingNote.value = null
                    movingFromCategoryId.value = null
                }) { Text("Kapat") }
            }
        )
    }
}
