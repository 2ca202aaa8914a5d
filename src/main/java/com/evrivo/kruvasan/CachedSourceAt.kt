/*
 * Resolves urls[index] to a cached source through the activity; a null context throws.
 */
package com.evrivo.kruvasan

import android.content.Context

internal suspend fun cachedSourceAt(
    activity: WebViewActivity,
    context: Context?,
    urls: List<String>,
    index: Int,
): String = activity.cachedAudioSource(context!!, urls[index])
