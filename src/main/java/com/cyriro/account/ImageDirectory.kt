/*
 * Returns an images folder under the app's private files directory, creating it when absent.
 */
package com.cyriro.account

import android.content.Context

import java.io.File

object ImageDirectory {
    fun getImageDirectory(context: Context): File {
        val imageDirectory = File(context.filesDir, "images")
        imageDirectory.mkdirs()
        return imageDirectory
    }
}
