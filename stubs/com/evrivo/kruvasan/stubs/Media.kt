// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/** A small square PNG of one colour, made here for the images that the server serves. */
internal fun solidPng(argb: Int, size: Int = 48): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, argb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** A WAV file of one tone, 8 kHz, 8-bit mono, made here for the audio that the server serves. */
internal fun toneWav(hertz: Int, millis: Int = 1000): LessonsServer.Reply {
    val rate = 8000
    val samples = ByteArray(rate * millis / 1000) { i -> (128 + 60 * sin(2 * PI * hertz * i / rate)).toInt().toByte() }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples.size)
    return LessonsServer.Reply(200, "audio/wav", header.array() + samples)
}
