package com.cyriro.account

import android.content.res.AssetManager
import java.io.File
import java.io.FileNotFoundException

/** Copies an asset folder, files and subfolders, into a folder on disk. */
object AssetCopier {
    fun copyAssets(assets: AssetManager, assetDir: String, destPath: String) {
        val children = assets.list(assetDir).orEmpty()
        if (children.isEmpty()) {
            // a file (or an empty folder, which has nothing to copy)
            val target = File(destPath)
            target.parentFile?.mkdirs()
            try {
                assets.open(assetDir).use { input -> target.outputStream().use { input.copyTo(it) } }
            } catch (e: FileNotFoundException) {
                // empty folder
            }
            return
        }
        File(destPath).mkdirs()
        children.forEach { copyAssets(assets, "$assetDir/$it", File(destPath, it).path) }
    }
}
