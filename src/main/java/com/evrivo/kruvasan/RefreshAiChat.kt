/*
 * Fetches the chat from the activity, then copies its messages, remaining count and limit into the
 * states, clearing loading last.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun refreshAiChat(
    activity: WebViewActivity,
    context: Context,
    messages: MutableState<List<WebViewActivity.EvrivoAiMessage>>,
    remaining: MutableState<Int>,
    limit: MutableState<Int>,
    loading: MutableState<Boolean>
) {
    val data = activity.fetchAiChat(context)
    messages.value = data.messages
    remaining.value = data.remaining
    limit.value = data.limit
    // Reached only when the fetch returns normally.
    loading.value = false
}
