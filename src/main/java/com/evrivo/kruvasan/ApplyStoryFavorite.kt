/*
 * Persists a favorite toggle after the caller's optimistic update, then restores the prior set or
 * reloads the stored ids, and clears the updating flag.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun WebViewActivity.applyStoryFavorite(
    context: Context,
    story: WebViewActivity.EvrivoStory,
    nextFavorite: Boolean,
    previous: Set<String>,
    favoriteIds: MutableState<Set<String>>,
    favoriteUpdating: MutableState<Boolean>
) {
    val saved = setFavoriteStory(context, story.id, nextFavorite)
    if (!saved) {
        // Roll back the optimistic update when saving failed.
        favoriteIds.value = previous
    } else {
        // On success, the stored ids replace the local set, which drops any duplicates.
        favoriteIds.value = fetchStoryFavoriteIds(context).toSet()
    }
    favoriteUpdating.value = false
}
