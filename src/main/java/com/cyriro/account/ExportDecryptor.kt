/*
 * Turns an export's Base64 text back into its UTF-8 plain text, with the key and IV read as ASCII
 * bytes from the app's string resources.
 */
package com.cyriro.account

import android.util.Base64
import com.cyriro.App
import com.cyriro.ceh.R
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Decrypts an export: Base64 text of AES-128/CBC/PKCS5Padding ciphertext, key and IV from R.string.export_key/export_iv (ASCII). */
object ExportDecryptor {
    fun decrypt(encrypted: String): String {
        val key = SecretKeySpec(App.instance.getString(R.string.export_key).toByteArray(Charsets.US_ASCII), "AES")
        val iv = IvParameterSpec(App.instance.getString(R.string.export_iv).toByteArray(Charsets.US_ASCII))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, iv) }
        // The text is trimmed before Base64 decoding; a wrong key, IV or padding makes doFinal
        // throw instead of returning text.
        return String(cipher.doFinal(Base64.decode(encrypted.trim(), Base64.DEFAULT)), Charsets.UTF_8)
    }
}
