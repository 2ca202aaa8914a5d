/*
 * Sends one chat message through the activity and applies the outcome. On success the returned
 * chat replaces messages and counts; otherwise status gets the error text.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendNativeAiChatMessage(
    activity: WebViewActivity,
    context: Context,
    text: String,
    messages: MutableState<List<WebViewActivity.EvrivoAiMessage>>,
    remaining: MutableState<Int>,
    limit: MutableState<Int>,
    status: MutableState<String>,
    sending: MutableState<Boolean>
) {
    val result = activity.sendAiChatMessage(context, text)

    if (result.first) {
        messages.value = result.third.messages
        remaining.value = result.third.remaining
        limit.value = result.third.limit
    } else {
        // A blank error text falls back to a fixed message.
        status.value = result.second.ifBlank { "AI cevabi alinamadi" }
    }

    // Cleared on both branches.
    sending.value = false
}
