/*
 * Turns a verb's audio for one speaker into a source string by passing verbAudioUrl's result to
 * cachedAudioSource with the application context.
 */
package com.evrivo.kruvasan

import android.content.Context

internal suspend fun WebViewActivity.playVerbAudioSource(
    activity: WebViewActivity,
    context: Context,
    verb: WebViewActivity.EvrivoVerb,
    speaker: String
): String {
    return activity.cachedAudioSource(
        context.applicationContext,
        activity.verbAudioUrl(verb.id, speaker)
    )
}
