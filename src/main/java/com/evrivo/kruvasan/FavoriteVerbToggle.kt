/*
 * Saves the selected verb's favorite change only while favoriteUpdating is set. If the save
 * reports failure, favoriteIds is reloaded from storage, and in both cases the pending flag is
 * cleared afterwards.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun WebViewActivity.toggleFavoriteVerb(
    selectedVerb: WebViewActivity.EvrivoVerb,
    activity: WebViewActivity,
    context: Context,
    favoriteUpdating: MutableState<Boolean>,
    favoriteIds: MutableState<Set<String>>
) {
    // Only runs while an update is pending.
    if (!favoriteUpdating.value) return

    val wasFavorite = selectedVerb.id in favoriteIds.value
    val saved = activity.setFavoriteVerb(context, selectedVerb.id, wasFavorite)
    if (!saved) {
        // Saving failed: reload the stored favorites.
        favoriteIds.value = activity.fetchFavoriteIds(context).toSet()
    }
    // Reset on both the success and failure paths, so the pending flag is never left set once the
    // call returns normally.
    favoriteUpdating.value = false
}
