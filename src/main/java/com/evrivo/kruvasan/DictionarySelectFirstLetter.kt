/*
 * Resets a letter selection to the first available letter when it is blank or no longer in the
 * list.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.MutableState

internal suspend fun nativeDictionarySelectFirstLetter(letters: List<String>, selectedLetter: MutableState<String>) {
    // An empty list leaves the selection unchanged, even if it is stale.
    if (letters.isNotEmpty() && (selectedLetter.value.isBlank() || selectedLetter.value !in letters)) {
        selectedLetter.value = letters.first()
    }
}
