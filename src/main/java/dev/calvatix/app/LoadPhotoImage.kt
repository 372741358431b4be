package dev.calvatix.app

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

fun MainViewModel.loadPhotoImage(uri: Uri): Bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    // The sample size is rounded up: a 6000 px edge gives 3, which decodes to about 2000 px.
    val largestEdge = maxOf(info.size.width, info.size.height)
    // Downsample so the longest edge ends up at most about 2560 px.
    if (largestEdge > 2560) decoder.setTargetSampleSize((largestEdge + 2559) / 2560)
    decoder.isMutableRequired = true
}
