/*
 * Saves a bitmap as a JPEG at quality 95 into a Pictures subfolder through MediaStore. The entry
 * is inserted as pending, written, then published, and it is deleted again if any step throws.
 * Returns the number of rows the final update changed.
 */
package dev.calvatix.app

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore

fun MainViewModel.saveResultToGallery(bitmap: Bitmap): Int {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "LingJing_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LingJing")
        // While pending, other apps do not see the partly written image.
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val resolver = context.contentResolver
    // This is the standard-library error(), which throws IllegalStateException.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建图片")
    try {
        resolver.openOutputStream(uri)?.use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output))
        } ?: error("无法写入图片")
        // Cleared so the update changes only the pending flag.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        return resolver.update(uri, values, null, null)
    } catch (error: Throwable) {
        resolver.delete(uri, null, null)
        throw error
    }
}
