// Stand-in for EasyImage (pl.aprilapps:easyphotopicker, not served here): pick an image from the gallery or the camera into a cache file.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.File

object EasyImage {
    private const val GALLERY = 4972
    private const val CAMERA = 9068

    enum class ImageSource { GALLERY, CAMERA_IMAGE }

    private fun prefs(context: Context) = context.getSharedPreferences("pl.aprilapps.easyphotopicker", Context.MODE_PRIVATE)

    private fun galleryIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)

    fun canDeviceHandleGallery(context: Context) = galleryIntent().resolveActivity(context.packageManager) != null

    fun openGallery(activity: Activity, type: Int) {
        prefs(activity).edit().putInt("type", type).apply()
        activity.startActivityForResult(galleryIntent(), GALLERY)
    }

    fun openCamera(activity: Activity, type: Int) {
        val file = File.createTempFile("camera", ".jpg", activity.cacheDir)
        prefs(activity).edit().putInt("type", type).putString("photo", file.path).apply()
        // No EXTRA_OUTPUT is passed, so the camera returns only a small thumbnail Bitmap in the
        // result, unlike the real EasyImage, which has the full-size photo written to the file.
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA)
    }

    fun lastlyTakenButCanceledPhoto(context: Context): File? =
        prefs(context).getString("photo", null)?.let(::File)?.takeIf { it.exists() }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callbacks: DefaultCallback) {
        val source = when (requestCode) {
            GALLERY -> ImageSource.GALLERY
            CAMERA -> ImageSource.CAMERA_IMAGE
            else -> return
        }
        val type = prefs(activity).getInt("type", 0)
        if (resultCode != Activity.RESULT_OK) return callbacks.onCanceled(source, type)
        val file = try {
            if (source == ImageSource.CAMERA_IMAGE) {
                // Without a FileProvider in the manifest the camera can't write our file: it returns the photo as a Bitmap.
                val photo = data?.extras?.get("data") as? Bitmap ?: throw IllegalStateException("No photo was taken")
                lastlyTakenButCanceledPhoto(activity)!!.also { file -> file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            } else {
                val uri = data?.data ?: throw IllegalStateException("No image was picked")
                File.createTempFile("picked", ".jpg", activity.cacheDir).also { file ->
                    activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        } catch (e: Exception) {
            return callbacks.onImagePickerError(e, source, type)
        }
        prefs(activity).edit().remove("photo").apply()
        callbacks.onImagesPicked(listOf(file), source, type)
    }
}

abstract class DefaultCallback {
    abstract fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, type: Int)

    abstract fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int)

    open fun onCanceled(source: EasyImage.ImageSource?, type: Int) {}
}
