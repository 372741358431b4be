/*
 * Says where video comes from: the camera, or a file given by its URI.
 */
package dev.calvatix.app

import android.net.Uri

sealed interface VideoSource {
    data object Camera : VideoSource
    data class File(val uri: Uri) : VideoSource
}
