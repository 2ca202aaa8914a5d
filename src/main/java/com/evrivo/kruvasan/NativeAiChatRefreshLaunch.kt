/*
 * Starts a chat reload without suspending the caller. The public entry passes its states unchanged
 * to a private helper, which launches a coroutine that runs refreshAiChat.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun nativeAiChatRefreshLaunch(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    activity: WebViewActivity,
    context: Context,
    messages: MutableState<List<WebViewActivity.EvrivoAiMessage>>,
    remaining: MutableState<Int>,
    limit: MutableState<Int>
) {
    refreshChat(scope, loading, activity, context, messages, remaining, limit)
}

// Reloads the chat history in the given scope.
private fun refreshChat(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    activity: WebViewActivity,
    context: Context,
    messages: MutableState<List<WebViewActivity.EvrivoAiMessage>>,
    remaining: MutableState<Int>,
    limit: MutableState<Int>
) {
    // Returns at once; the launched job is cancelled along with the scope.
    scope.launch {
        // refreshAiChat takes loading last and clears it only after the fetch returns, so a
        // throwing fetch leaves loading true.
        refreshAiChat(activity, context, messages, remaining, limit, loading)
    }
}
