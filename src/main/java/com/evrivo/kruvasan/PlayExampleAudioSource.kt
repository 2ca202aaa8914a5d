/*
 * Turns one example's audio into a source string by building its URL from verb, tense, index and
 * speaker and passing it to cachedAudioSource.
 */
package com.evrivo.kruvasan

import android.content.Context

internal suspend fun WebViewActivity.playExampleAudioSource(
    activity: WebViewActivity,
    context: Context,
    verb: WebViewActivity.EvrivoVerb,
    tense: WebViewActivity.EvrivoTense,
    exampleIndex: Int,
    speaker: String
): String {
    return activity.cachedAudioSource(
        context.applicationContext,
        activity.exampleAudioUrl(verb.id, tense.id, exampleIndex, speaker)
    )
}
