/*
 * Loads a bitmap by first trying a non-empty cache file and otherwise downloading it over HTTP.
 * The cache file is kept only when the downloaded bytes decode. Any failure returns null instead
 * of throwing.
 */
package com.evrivo.kruvasan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

internal fun fetchRemoteBitmap(cacheFile: File?, imageUrl: String): Bitmap? {
    // A cached file that fails to decode is deleted, so the download below can rewrite it.
    if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0L) {
        val cachedBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
        if (cachedBitmap != null) return cachedBitmap
        runCatching { cacheFile.delete() }
    }
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "image/*")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
        }
        // A non-2xx status deletes any stale cache copy and returns null, and the finally block
        // still disconnects.
        if (conn.responseCode !in 200..299) {
            cacheFile?.delete()
            return null
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The raw response bytes are written instead of a re-encoded bitmap.
        if (bitmap != null && cacheFile != null) {
            cacheFile.writeBytes(bytes)
        } else {
            cacheFile?.delete()
        }
        bitmap
    } catch (e: Throwable) {
        null
    } finally {
        conn?.disconnect()
    }
}
