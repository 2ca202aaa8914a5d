/*
 * Exposes a remotely loaded bitmap as Compose state, fetching it on the IO dispatcher and
 * recomposing callers when it arrives.
 */
package com.evrivo.kruvasan

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberRemoteBitmap(
    url: String,
    cacheFile: File?
): Bitmap? {
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url, cacheFile?.absolutePath) {
        // Clearing first means a changed url or cache path shows null instead of the previous
        // image, and a blank url stays null.
        bitmap = null

        if (url.isBlank()) return@LaunchedEffect

        bitmap = withContext(Dispatchers.IO) {
            fetchRemoteBitmap(cacheFile = cacheFile, imageUrl = url)
        }
    }
    return bitmap
}
