package com.evrivo.kruvasan.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The setting that points the app's host at this machine: https URLs of lessons.example, as the app
 * names them, are opened as http on 127.0.0.1 at the port in the system property lessons.port, where
 * LessonsServer listens. Other hosts are refused, since the app has no network here. The app's URLs
 * stay as they are.
 */
object LessonsHost {
    const val HOST = "lessons.example"

    fun pointAt(port: Int) {
        System.setProperty("lessons.port", port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        } catch (_: Error) {
            // A JVM takes one factory; the one installed before reads the new port too.
        }
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != HOST) throw IOException("No network for ${url.host} here")
            val port = System.getProperty("lessons.port")?.toIntOrNull() ?: throw IOException("LessonsServer is not running")
            return URL("http", "127.0.0.1", port, url.file).openConnection()
        }
    }
}
