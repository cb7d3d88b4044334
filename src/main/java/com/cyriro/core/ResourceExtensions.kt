/*
 * Reads a raw resource into a String, decoding its bytes as UTF-8, and closes the stream
 * afterwards.
 */
package com.cyriro.core

import android.content.res.Resources
import java.nio.charset.Charset

fun Resources.openRawResourceAsString(resource: Int): String {
    val stream = openRawResource(resource)

    val bytes = ByteArray(stream.available())
    stream.read(bytes)
    stream.close()

    return String(bytes, Charset.forName("UTF-8"))
}
